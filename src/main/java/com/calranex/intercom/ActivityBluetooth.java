/*
 * Shows the phone's Bluetooth devices in a list: the bonded ones are loaded when the screen opens,
 * and each device that discovery reports is added through the broadcast receiver. A tap either
 * calls createBondAndFetch, which remembers the device in bondingDevice and starts bonding, or
 * calls fetch directly; once the receiver sees that remembered device become bonded, it clears the
 * field and calls fetch. Two profile proxies, A2DP and headset, arrive on their own into the
 * profiles array, and isConnected checks both of them. The receiver is registered in onCreate and
 * unregistered in onDestroy, which also cancels discovery.
 */
package com.calranex.intercom;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calranex.intercom.adapters.AdapterBluetoothDevice;

import java.util.ArrayList;

/**
 * Lists the bonded Bluetooth devices and those that discovery finds. A tap bonds a device and
 * then fetches its services, or only fetches them when it is bonded already.
 */
public class ActivityBluetooth extends AppCompatActivity implements AdapterBluetoothDevice.AdapterBluetoothDeviceInterface {

    /**
     * The list adapter calls back into this screen through the interface methods at the end of the
     * class to bond, fetch and ask for connection state.
     */
    private AdapterBluetoothDevice adapterBluetoothDevice;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Slot 0 holds the A2DP proxy and slot 1 the headset proxy. Each slot stays null until
     * profileListener delivers its proxy, so readers must allow for null.
     */
    private final BluetoothProfile[] profiles = new BluetoothProfile[2];
    /**
     * The device whose bond this screen started. Only a bond-state change for this device leads to
     * a service fetch.
     */
    private BluetoothDevice bondingDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);
        setSupportActionBar(findViewById(R.id.bluetoothToolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        adapterBluetoothDevice = new AdapterBluetoothDevice(this);
        RecyclerView recyclerView = findViewById(R.id.bluetoothDevices);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapterBluetoothDevice);

        // The UUID and ACL actions get no branch of their own in the receiver, but they still
        // reach its final notifyDataSetChanged, so the rows are redrawn when services or links
        // change.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_UUID);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registered before discovery starts so that no ACTION_FOUND broadcast is missed.
        registerReceiver(receiver, filter);

        // Null on hardware without Bluetooth. In that case the list stays empty and no proxies or
        // discovery are started.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            // The proxies arrive later through profileListener. Until then isConnected reports
            // false for every device.
            bluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.A2DP);
            bluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.HEADSET);
            // getBondedDevices returns a Set, and it is copied into a list for the adapter.
            adapterBluetoothDevice.addAll(new ArrayList<>(bluetoothAdapter.getBondedDevices()));
            bluetoothAdapter.startDiscovery();
        }
    }

    @Override
    protected void onDestroy() {
        if (bluetoothAdapter != null) {
            // Discovery runs on the shared adapter, so it is cancelled here rather than left
            // running after the screen is gone.
            bluetoothAdapter.cancelDiscovery();
        }
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sort, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only items in the sort group reach the adapter, and the item id selects the sort order.
        if (item.getGroupId() == R.id.sortGroup) {
            adapterBluetoothDevice.sort(item.getItemId());
            adapterBluetoothDevice.notifyDataSetChanged();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Only A2DP and HEADSET proxies are requested, so any profile that is not A2DP goes to
            // slot 1, the headset slot.
            profiles[profile == BluetoothProfile.A2DP ? 0 : 1] = proxy;
            // Redraws the rows so they check isConnected again with the new proxy.
            adapterBluetoothDevice.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(int profile) {
            // Clearing the slot makes isConnected skip this profile until it reconnects.
            profiles[profile == BluetoothProfile.A2DP ? 0 : 1] = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                adapterBluetoothDevice.addItem(device);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())
                    && device != null && device.equals(bondingDevice)
                    && intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR) == BluetoothDevice.BOND_BONDED) {
                // Cleared before the fetch, so a repeated BOND_BONDED broadcast for the same
                // device does not fetch a second time.
                bondingDevice = null;
                fetch(device);
            }
            // Runs for every registered action, not only the two handled above.
            adapterBluetoothDevice.notifyDataSetChanged();
        }
    };

    @Override
    public void createBondAndFetch(final BluetoothDevice device) {
        // Must be set before createBond so the receiver can match the bond broadcast. If bonding
        // never reaches BOND_BONDED, the field stays set until the next tap replaces it.
        bondingDevice = device;
        device.createBond();
    }

    @Override
    public void fetch(final BluetoothDevice device) {
        // The results come back as ACTION_UUID broadcasts, and the receiver answers them with a
        // list refresh.
        device.fetchUuidsWithSdp();
    }

    @Override
    public boolean isConnected(final BluetoothDevice device) {
        // A device counts as connected if either proxy lists it. A slot whose proxy has not
        // arrived is skipped.
        for (BluetoothProfile profile : profiles) {
            if (profile != null && profile.getConnectedDevices().contains(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Android reports only that audio goes over Bluetooth, not through which connected device.
     */
    @Override
    public boolean isSupposedlyActive(final BluetoothDevice device) {
        // The device argument is not used, so every row gets the same answer: true whenever A2DP
        // or SCO audio is on.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn();
    }
}
