/*
 * Tests intercom connections with real sockets over the loopback address, so one ActivityMain acts
 * as both the serving and the connecting end. start reads the port the activity registered with
 * NsdManager, and findIntercom plays the network so that a discovered intercom resolves to this
 * machine and that port. Connection work runs on background threads, so tests poll with
 * Screens.waitFor on connected and plain, which combine the activity's connection state with the
 * client list size and the server row's description. The peer lists steer the outcome: an approved
 * peer connects at once, an unlisted one waits for the accept dialog, and a blocked one is
 * refused.
 */
package com.calranex.intercom;

import static com.calranex.intercom.Screens.idle;
import static com.calranex.intercom.Screens.latestDialog;
import static com.calranex.intercom.Screens.press;
import static com.calranex.intercom.Screens.row;
import static com.calranex.intercom.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IntercomConnectionsTest {

    private static final String LOOPBACK = "127.0.0.1";

    private ActivityMain activity;
    private NsdManager nsdManager;
    private RecyclerView servers;
    private RecyclerView clients;
    private int ownPort;

    @Before
    public void start() {
        activity = Screens.startMain().get();
        nsdManager = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
        servers = activity.findViewById(R.id.remoteServerDevices);
        clients = activity.findViewById(R.id.remoteClientDevices);
        // The registration listener is read from the activity by reflection so the shadow can
        // return the service it registered; its port is the one each fake intercom will resolve
        // to.
        NsdManager.RegistrationListener registration = ReflectionHelpers.getField(activity, "registrationListener");
        NsdServiceInfo registered = shadowOf(nsdManager).getRegisteredServiceInfo(registration);
        assertEquals(ActivityMain.SERVICE_TYPE, registered.getServiceType());
        ownPort = registered.getPort();
    }

    /** Plays the network: another intercom is found and resolves to this machine and this app's port. */
    private NsdServiceInfo findIntercom(String name, String host) throws Exception {
        // The first discovery listener for the service type is told of the service, then the
        // resolve listener started for that same info gets the resolved host and port; get(0)
        // requires that a resolve was started during onServiceFound.
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(name);
        found.setServiceType(ActivityMain.SERVICE_TYPE);
        shadowOf(nsdManager).getDiscoveryListeners(ActivityMain.SERVICE_TYPE).get(0).onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(name);
        resolved.setHost(InetAddress.getByName(host));
        resolved.setPort(ownPort);
        shadowOf(nsdManager).getResolveListeners(found).get(0).onServiceResolved(resolved);
        idle();
        return resolved;
    }

    private String description(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.descriptionText)).getText().toString();
    }

    private void tapServer() {
        row(servers, 0).findViewById(R.id.selectButton).performClick();
    }

    /**
     * Both ends must agree: the client side is connected to the loopback server and the serving
     * side lists exactly one client.
     */
    private boolean connected() {
        return activity.isConnectedToRemoteServer(LOOPBACK) && clients.getAdapter().getItemCount() == 1;
    }

    /**
     * Neither end holds a connection and the first server row shows the connect prompt again.
     */
    private boolean plain() {
        return !activity.isConnectedToRemoteServer() && clients.getAdapter().getItemCount() == 0
                && description(servers, 0).equals(activity.getString(R.string.connect_prompt));
    }

    @Test
    public void anApprovedServerConnectsAndABlockedOneRefuses() throws Exception {
        // Approving the loopback peer before discovery lets the connection go through without an
        // accept dialog.
        ViewHelper.addPeerToList(activity, LOOPBACK, true);
        findIntercom("Hall intercom", LOOPBACK);
        assertEquals(1, servers.getAdapter().getItemCount());

        tapServer();
        waitFor(this::connected);
        assertEquals(activity.getString(R.string.already_connected_prompt), description(servers, 0));
        assertTrue(activity.isConnectedToRemoteServer());

        // Tapping the connected row disconnects; the serving end sees the client leave.
        tapServer();
        waitFor(this::plain);

        // The server row is labelled with the resolved host address; adding it to the blocked list
        // makes the next tap end in a refusal toast and a return to the plain state.
        View name = row(servers, 0).findViewById(R.id.nameText);
        assertEquals(LOOPBACK, ((TextView) name).getText().toString());
        Screens.submitOption(name, R.string.add_to_blocked_list);
        assertEquals(List.of(LOOPBACK), ViewHelper.getPeerList(activity, false));

        tapServer();
        waitFor(() -> activity.getString(R.string.connection_refused).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(this::plain);
    }

    @Test
    public void anUnlistedClientWaitsForAcceptAndTheCloseButtonEndsBoth() throws Exception {
        // With the peer on neither list, the serving end shows an accept dialog; while it waits,
        // the client reports it is connecting and the row says so.
        NsdServiceInfo server = findIntercom("Hall intercom", LOOPBACK);
        tapServer();
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertTrue(activity.isConnectingToRemoteServer(server));
        assertEquals(activity.getString(R.string.connecting_to_remote_peer), description(servers, 0));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(this::connected);
        assertEquals(activity.getString(R.string.remote_device_connected), description(clients, 0));

        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The voice-call stream is set to 5 and the client row is rebound; the test waits until
        // the row's seek-bar icon has a click listener before tapping it.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0);
        clients.getAdapter().notifyDataSetChanged();
        waitFor(() -> row(clients, 0).findViewById(R.id.seekbarIcon).hasOnClickListeners());
        // The first tap mutes the stream to 0, and the second restores the earlier level, 5.
        row(clients, 0).findViewById(R.id.seekbarIcon).performClick();
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        row(clients, 0).findViewById(R.id.seekbarIcon).performClick();
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        // The client row's select button closes the link, and both ends return to the plain state.
        row(clients, 0).findViewById(R.id.selectButton).performClick();
        waitFor(this::plain);
    }

    @Test
    public void declinedAndSecondClientsAreRefused() throws Exception {
        findIntercom("Hall intercom", LOOPBACK);
        tapServer();
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        // Declining the accept dialog refuses the client, which shows the refusal toast.
        press(AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> activity.getString(R.string.connection_refused).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(this::plain);

        ViewHelper.addPeerToList(activity, LOOPBACK, true);
        tapServer();
        waitFor(this::connected);
        // A second raw socket connects while the first link is up and writes one line; readLine
        // returning null means the server closed it without a reply, and the first connection is
        // still expected to hold.
        try (Socket second = new Socket(LOOPBACK, ownPort)) {
            OutputStream out = second.getOutputStream();
            out.write("40000\n".getBytes(StandardCharsets.UTF_8));
            assertNull(new BufferedReader(new InputStreamReader(second.getInputStream(), StandardCharsets.UTF_8)).readLine());
        }
        assertTrue(connected());
    }

    @Test
    public void serversAreRenamedUpdatedSortedAndLost() throws Exception {
        ViewHelper.addPeerToList(activity, LOOPBACK, true);
        findIntercom("Hall intercom", LOOPBACK);
        NsdServiceInfo other = findIntercom("Garage intercom", "127.0.0.2");
        // A service found again under its name is updated, not listed twice.
        findIntercom("Garage intercom", "127.0.0.3");
        assertEquals(2, servers.getAdapter().getItemCount());

        tapServer();
        waitFor(this::connected);
        Screens.chooseMenuItem(activity, R.id.mainToolbar, R.id.connectedSort);
        assertEquals("127.0.0.3", ((TextView) row(servers, 0).findViewById(R.id.nameText)).getText().toString());
        assertEquals(LOOPBACK, ((TextView) row(servers, 1).findViewById(R.id.nameText)).getText().toString());

        // The negative button of the name dialog leads to a second dialog holding an EditText,
        // where the new name is saved.
        row(servers, 0).findViewById(R.id.nameText).performClick();
        idle();
        press(AlertDialog.BUTTON_NEGATIVE);
        ((EditText) shadowOf(latestDialog()).getView()).setText("Garage");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Garage", ((TextView) row(servers, 0).findViewById(R.id.nameText)).getText().toString());

        // Losing the Garage service removes its row; the remaining Hall row is still connected, so
        // its description is not the connect prompt.
        shadowOf(nsdManager).getDiscoveryListeners(ActivityMain.SERVICE_TYPE).get(0).onServiceLost(other);
        idle();
        assertEquals(1, servers.getAdapter().getItemCount());
        assertFalse(description(servers, 0).equals(activity.getString(R.string.connect_prompt)));
    }
}
