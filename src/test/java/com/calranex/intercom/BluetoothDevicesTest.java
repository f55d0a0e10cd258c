/*
 * Tests the Bluetooth screen against Robolectric's shadow adapter: two bonded devices, one without
 * a name, exist before launch, and a third, unbonded one is later announced by broadcast. The send
 * helper broadcasts an action carrying a device and a bond state, then idles the main looper so
 * the screen's receiver runs and the list rebinds. The tests check what is listed, when a tap or a
 * finished bond leads to an SDP UUID fetch, how the row background follows connection and A2DP
 * state, and that the sort menu reorders the list.
 */
package com.calranex.intercom;

import static com.calranex.intercom.Screens.idle;
import static com.calranex.intercom.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDevicesTest {

    /** The A2DP profile as the system would hand it over, listing these devices as connected. */
    private static BluetoothProfile connected(BluetoothDevice device) {
        // A dynamic proxy stands in for the A2DP profile: it answers getConnectedDevices with the
        // one given device and returns null for every other method.
        return (BluetoothProfile) Proxy.newProxyInstance(BluetoothProfile.class.getClassLoader(),
                new Class<?>[] {BluetoothProfile.class},
                (proxy, method, args) -> method.getName().equals("getConnectedDevices") ? List.of(device) : null);
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice speaker;
    private BluetoothDevice nameless;
    private BluetoothDevice headset;
    private ActivityBluetooth activity;
    private RecyclerView list;

    /**
     * getRemoteDevice yields the device for that address, and the shadow then gives it the name
     * and bond state the screen will read.
     */
    private BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    /**
     * Both extras go on every broadcast; actions that do not concern bonding pass
     * BluetoothDevice.ERROR as the bond state.
     */
    private void send(String action, BluetoothDevice device, int bondState) {
        context.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState));
        idle();
    }

    private String name(int position) {
        return ((TextView) row(list, position).findViewById(R.id.nameText)).getText().toString();
    }

    @Before
    public void start() {
        speaker = device("00:11:22:33:44:01", "Speaker", BluetoothDevice.BOND_BONDED);
        // With a null name the row is expected to show the device address instead, as the first
        // test checks.
        nameless = device("00:11:22:33:44:02", null, BluetoothDevice.BOND_BONDED);
        headset = device("00:11:22:33:44:03", "Headset", BluetoothDevice.BOND_NONE);
        // A LinkedHashSet keeps speaker ahead of nameless, which gives the starting row order the
        // tests expect.
        shadowOf(bluetoothAdapter).setBondedDevices(new LinkedHashSet<>(List.of(speaker, nameless)));
        // The profile proxy is set before the activity is built so the screen receives it when it
        // asks during setup.
        shadowOf(bluetoothAdapter).setProfileProxy(BluetoothProfile.A2DP, connected(speaker));
        activity = Robolectric.buildActivity(ActivityBluetooth.class).setup().get();
        list = activity.findViewById(R.id.bluetoothDevices);
    }

    @Test
    public void devicesAreListedBondedFetchedAndColoured() {
        assertEquals(List.of("Speaker", "00:11:22:33:44:02"), List.of(name(0), name(1)));
        // The same ACTION_FOUND is sent twice, yet only one row is added, bringing the count from
        // 2 to 3.
        send(BluetoothDevice.ACTION_FOUND, headset, BluetoothDevice.ERROR);
        send(BluetoothDevice.ACTION_FOUND, headset, BluetoothDevice.ERROR);
        assertEquals(3, list.getAdapter().getItemCount());

        // Tapping the unbonded headset fetches no UUIDs (0); once a bond-state broadcast reports
        // BOND_BONDED, one fetch follows.
        row(list, 2).performClick();
        assertEquals(0, shadowOf(headset).getFetchUuidsWithSdpCount());
        send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, headset, BluetoothDevice.BOND_BONDED);
        assertEquals(1, shadowOf(headset).getFetchUuidsWithSdpCount());

        // A device that is already bonded fetches its UUIDs on the first tap.
        row(list, 0).performClick();
        assertEquals(1, shadowOf(speaker).getFetchUuidsWithSdpCount());

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With A2DP routing on and an ACL connect, the row turns dark green; with routing off and
        // an ACL disconnect, it turns dark gray.
        audioManager.setBluetoothA2dpOn(true);
        send(BluetoothDevice.ACTION_ACL_CONNECTED, speaker, BluetoothDevice.ERROR);
        assertEquals(context.getColor(android.R.color.holo_green_dark), ((ColorDrawable) row(list, 0).getBackground()).getColor());
        audioManager.setBluetoothA2dpOn(false);
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, speaker, BluetoothDevice.ERROR);
        assertEquals(context.getColor(android.R.color.darker_gray), ((ColorDrawable) row(list, 0).getBackground()).getColor());
    }

    @Test
    public void theSortMenuOrdersTheDevices() {
        // Ascending order places the address-named device first because the character 0 sorts
        // before S.
        Screens.chooseMenuItem(activity, R.id.bluetoothToolbar, R.id.nameAsc);
        assertEquals(List.of("00:11:22:33:44:02", "Speaker"), List.of(name(0), name(1)));
    }
}
