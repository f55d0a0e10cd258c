/*
 * Runs the main screen, which fills three lists: media routes, intercoms found on the network, and
 * the one client connected here. At creation it opens a server socket on a free port, advertises
 * it over DNS-SD as SERVICE_TYPE, and browses for that same type, resolving each service it finds
 * into the server list. A connection is made by exchanging RTP ports as text lines; the client's
 * stream only sends and the server's stream only receives, and both join the shared audioGroup.
 * The connection fields are guarded by synchronized(this), because the accept thread, the
 * connection threads and the UI thread all touch them. The end methods clear state only for the
 * current socket.
 */
package com.calranex.intercom;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.rtp.AudioCodec;
import android.net.rtp.AudioGroup;
import android.net.rtp.AudioStream;
import android.net.rtp.RtpStream;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calranex.intercom.adapters.AdapterMediaRouterDevice;
import com.calranex.intercom.adapters.AdapterRemoteClientDevice;
import com.calranex.intercom.adapters.AdapterRemoteServerDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * The launcher: lists the audio outputs, the intercoms found on the network (to connect to as a
 * client) and the client connected to this intercom. Both ends of a connection are this app: the
 * client sends one line, the port of its RTP stream, and the server answers with the port of its
 * own, or closes the socket to refuse.
 */
public class ActivityMain extends AppCompatActivity implements AdapterMediaRouterDevice.InterfaceIntercomDevice,
        AdapterRemoteServerDevice.InterfaceIntercomDevice, AdapterRemoteClientDevice.InterfaceIntercomDevice {

    /**
     * Both the advertised type and the browsed type, so this intercom finds other copies of
     * itself.
     */
    static final String SERVICE_TYPE = "_intercom._tcp";
    private static final String TAG = "ActivityMain";

    private MediaRouter mediaRouter;
    private MediaRouteSelector mediaRouteSelector;
    private AdapterMediaRouterDevice adapterMediaRouterDevice;
    private AdapterRemoteServerDevice adapterRemoteServerDevice;
    private AdapterRemoteClientDevice adapterRemoteClientDevice;
    /**
     * True while a volume bar is being dragged; the seek bar listener sets it through
     * setIsSeeking.
     */
    private boolean isSeeking;
    /**
     * The A2DP proxy, used only to name the connected Bluetooth device. It is null until the proxy
     * connects.
     */
    private BluetoothProfile bluetoothA2dp;

    private NsdManager nsdManager;
    /**
     * Stays null if the socket could not be opened. onDestroy then skips unregistering the
     * service.
     */
    private ServerSocket serverSocket;
    /**
     * The name the registration actually received. Discovery skips services with this name so the
     * intercom does not list itself. It is volatile because it is written and read by NSD
     * callbacks.
     */
    private volatile String registeredServiceName;
    /**
     * Mixes every stream joined to it: the receive stream from a connected client and the send
     * stream toward a server.
     */
    private final AudioGroup audioGroup = new AudioGroup();

    // The client connected to this intercom.
    private Socket clientSocket;
    /**
     * Set and cleared together with clientSocket, under the same lock.
     */
    private AudioStream receiveStream;

    // The remote intercom that this one connects to as a client.
    private volatile NsdServiceInfo remoteServer;
    /**
     * Set only after the server has answered with its port. A non-null value means connected,
     * while remoteServer without connectedHost means still connecting.
     */
    private volatile String connectedHost;
    /**
     * Non-null from the tap that starts a connection until endServerConnection. A second tap uses
     * it to tell whether to connect or to disconnect.
     */
    private Socket remoteServerSocket;
    private AudioStream sendStream;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.mainToolbar));

        mediaRouter = MediaRouter.getInstance(this);
        mediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
                .addControlCategory(CastMediaControlIntent.categoryForCast(getString(R.string.app_id)))
                .build();

        adapterMediaRouterDevice = new AdapterMediaRouterDevice(this);
        // The first fill. refreshRoutes keeps the list current once onStart adds the callback.
        adapterMediaRouterDevice.setData(mediaRouter.getRoutes());
        // The null stream means no client is connected yet.
        adapterRemoteClientDevice = new AdapterRemoteClientDevice(this, null);
        adapterRemoteServerDevice = new AdapterRemoteServerDevice(new ArrayList<>(), this);
        setUpList(R.id.mediaRouterDevices, adapterMediaRouterDevice);
        setUpList(R.id.remoteClientDevices, adapterRemoteClientDevice);
        setUpList(R.id.remoteServerDevices, adapterRemoteServerDevice);

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    bluetoothA2dp = proxy;
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    bluetoothA2dp = null;
                }
            }, BluetoothProfile.A2DP);
        }

        // In MODE_NORMAL both the speaker and the microphone are active, so the group can play a
        // client's audio and feed the send stream.
        audioGroup.setMode(AudioGroup.MODE_NORMAL);
        nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
        // Registration is asynchronous. Until onServiceRegistered sets registeredServiceName,
        // discovery may still report this intercom's own service.
        startServing();
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    private void setUpList(final int id, final RecyclerView.Adapter<?> adapter) {
        RecyclerView recyclerView = findViewById(id);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Active route discovery is requested only while the screen is started; onStop removes the
        // callback.
        mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        // Picks up route changes that happened while the screen was stopped.
        refreshRoutes();
    }

    @Override
    protected void onStop() {
        mediaRouter.removeCallback(mediaRouterCallback);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The service was registered only if the server socket opened, so unregistering depends on
        // the same check.
        nsdManager.stopServiceDiscovery(discoveryListener);
        if (serverSocket != null) {
            nsdManager.unregisterService(registrationListener);
            // Closing the server socket makes accept throw, which ends the accept thread.
            closeQuietly(serverSocket);
        }
        // Both end methods ignore null and any socket that is no longer current.
        endClient(clientSocket);
        endServerConnection(remoteServerSocket);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Both menus are inflated into one menu. The sort-group items come from menu_sort.
        getMenuInflater().inflate(R.menu.menu_sort, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.approvedPeers) {
            startActivity(new Intent(this, ActivityPeerWhitelist.class));
        } else if (id == R.id.blockedPeers) {
            startActivity(new Intent(this, ActivityPeerBlacklist.class));
        } else if (id == R.id.bluetoothScreen) {
            startActivity(new Intent(this, ActivityBluetooth.class));
        } else if (item.getGroupId() == R.id.sortGroup) {
            // The same sort id is applied to the route list and the server list. The client list
            // holds at most one row and is not sorted.
            adapterMediaRouterDevice.sort(id);
            adapterMediaRouterDevice.notifyDataSetChanged();
            adapterRemoteServerDevice.sort(id);
            adapterRemoteServerDevice.notifyDataSetChanged();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // ---- Audio outputs ----

    private final MediaRouter.Callback mediaRouterCallback = new MediaRouter.Callback() {
        // Every route event reloads the whole list from getRoutes, subject to the hold in
        // refreshRoutes.
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoutes();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoutes();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoutes();
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoutes();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoutes();
        }

        @Override
        public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoutes();
        }
    };

    /**
     * Held back while the user drags a volume bar, so that the drag is not cut off by a rebind.
     */
    private void refreshRoutes() {
        if (!isSeeking) {
            // Replaces the data wholesale rather than patching single rows.
            adapterMediaRouterDevice.setData(mediaRouter.getRoutes());
            adapterMediaRouterDevice.notifyDataSetChanged();
        }
    }

    @Override
    public void setIsSeeking(boolean isSeeking) {
        // Events that arrive during a drag are not replayed when it ends. The next route event or
        // onStart reloads the list.
        this.isSeeking = isSeeking;
    }

    @Override
    public void deviceSelected(MediaRouter.RouteInfo routeInfo, SeekBar volumeSeekbar, ImageView volumeIcon) {
        // The adapter calls this on every bind of the selected route: selecting it again would loop.
        if (!routeInfo.isSelected()) {
            routeInfo.select();
        }
    }

    @Override
    public void unselect() {
        // Selecting the default route takes the selection away from whatever route was selected.
        mediaRouter.getDefaultRoute().select();
    }

    @Override
    public boolean isBluetoothConnected() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // True if any device is connected on either profile. No particular device is checked.
        return bluetoothAdapter != null
                && (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
                || bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED);
    }

    @Override
    public String getBluetoothDeviceName(MediaRouter.RouteInfo routeInfo) {
        if (bluetoothA2dp != null) {
            // Returns the first connected A2DP device that has a name, whatever route is asked
            // about. If the proxy is missing or no device has a name, the route's own name is
            // used.
            for (BluetoothDevice device : bluetoothA2dp.getConnectedDevices()) {
                if (device.getName() != null) {
                    return device.getName();
                }
            }
        }
        return routeInfo.getName();
    }

    @Override
    public void deviceNameSelected(MediaRouter.RouteInfo routeInfo) {
        // Keyed by route id, so a custom name stays with the route across sessions.
        showEditNameDialog(routeInfo.getId(), routeInfo.getName());
    }

    /**
     * The same checks as the peer screens: a name must not be empty, too long, or the one already
     * stored. Names are stored in the default preferences under the route id or peer address.
     */
    private void showEditNameDialog(final String key, final String currentName) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Null when the item was never renamed. The field then starts with the current route or
        // peer name.
        final String oldName = preferences.getString(key, null);
        final EditText newNameField = new EditText(this);
        newNameField.setInputType(InputType.TYPE_CLASS_TEXT);
        newNameField.setText(oldName != null ? oldName : currentName);
        newNameField.selectAll();

        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.DialogTheme);
        dialog.setTitle("Edit Device Name");
        dialog.setView(newNameField);
        dialog.setNegativeButton("Cancel", (dialogInterface, id) -> dialogInterface.dismiss());
        dialog.setPositiveButton("Save", (dialogInterface, id) -> {
            String newName = newNameField.getText().toString();
            // If no name is stored, keeping the prefilled current name passes every check and
            // saves it. For example, oldName null and text "Kitchen" gets stored under the key.
            if (newName.length() == 0) {
                Toast.makeText(this, "Cannot enter an empty name", Toast.LENGTH_LONG).show();
            } else if (newName.length() > 4000) {
                Toast.makeText(this, "The name length is too long", Toast.LENGTH_LONG).show();
            } else if (newName.equals(oldName)) {
                Toast.makeText(this, "The name is already assigned to this device", Toast.LENGTH_LONG).show();
            } else {
                // All three lists are refreshed because the key may be a route id or a peer
                // address shown in either peer list.
                preferences.edit().putString(key, newName).apply();
                adapterMediaRouterDevice.notifyDataSetChanged();
                adapterRemoteServerDevice.notifyDataSetChanged();
                adapterRemoteClientDevice.notifyDataSetChanged();
            }
        });
        // A dialog cannot attach its window to an activity that is finishing.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    // ---- Remote peers: the dialog shared by the server and client rows ----

    @Override
    public void deviceNameSelected(final String address, final String name) {
        // This one dialog serves both the server rows and the client row, identified only by
        // address and name.
        View dialogView = View.inflate(this, R.layout.dialog_list, null);
        LinearLayout dialogListLayout = dialogView.findViewById(R.id.dialogListLayout);

        String approve = getString(R.string.add_to_approved_list);
        String block = getString(R.string.add_to_blocked_list);
        RadioGroup selectionGroup = new RadioGroup(this);
        selectionGroup.addView(ViewHelper.addPeerOptionButton(this, approve));
        selectionGroup.addView(ViewHelper.addPeerOptionButton(this, block));

        dialogListLayout.addView(ViewHelper.layoutLineItem("IP Address", address, getApplicationContext()));
        dialogListLayout.addView(selectionGroup);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.DialogTheme);
        dialog.setTitle(name);
        dialog.setView(dialogView);
        dialog.setNeutralButton("Close", (dialogInterface, id) -> dialogInterface.dismiss());
        dialog.setNegativeButton("Edit Name", (dialogInterface, id) -> showEditNameDialog(address, name));
        dialog.setPositiveButton("Submit", (dialogInterface, id) -> {
            // When nothing is checked, the id is -1 and findViewById returns null, so Submit does
            // nothing.
            RadioButton selectedOption = dialogView.findViewById(selectionGroup.getCheckedRadioButtonId());
            if (selectedOption != null) {
                // The checked option is matched by its label: the approve text means whitelist,
                // and any other text means block.
                showAddPeerDialog(address, name, approve.equals(selectedOption.getText().toString()));
            }
        });
        if (!isFinishing()) {
            dialog.show();
        }
    }

    private void showAddPeerDialog(final String address, final String name, final boolean whitelist) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.DialogTheme);
        dialog.setTitle(whitelist ? "Approve Peer" : "Block Peer");
        dialog.setMessage(String.format(Locale.getDefault(), "Are you sure you want to %s \"%s\" %s the %s list?",
                "add", name, "to", whitelist ? "approved" : "blocked"));
        dialog.setNegativeButton("Cancel", (dialogInterface, id) -> dialogInterface.dismiss());
        // ViewHelper removes the peer from the other list in the same edit.
        dialog.setPositiveButton("Yes", (dialogInterface, id) -> ViewHelper.addPeerToList(this, address, whitelist));
        if (!isFinishing()) {
            dialog.show();
        }
    }

    // ---- Serving: this intercom takes one client at a time ----

    private void startServing() {
        final ServerSocket server;
        try {
            // Port 0 lets the system choose a free port, which is then advertised below.
            server = new ServerSocket(0);
        } catch (IOException e) {
            e.printStackTrace();
            // Without a socket, nothing is registered and no client can connect, but discovery of
            // other intercoms still runs.
            return;
        }
        serverSocket = server;

        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        // NSD may rename the service on a conflict; onServiceRegistered records the final name.
        serviceInfo.setServiceName(getString(R.string.app_name));
        serviceInfo.setServiceType(SERVICE_TYPE);
        serviceInfo.setPort(server.getLocalPort());
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);

        new Thread(() -> {
            // Each accepted socket gets its own thread, so a pending accept dialog does not block
            // further accepts. Any later client is refused while one is connected.
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serveClient(socket)).start();
                } catch (IOException e) {
                    // Closed when the screen is destroyed.
                    return;
                }
            }
        }).start();
    }

    private final NsdManager.RegistrationListener registrationListener = new NsdManager.RegistrationListener() {
        @Override
        public void onServiceRegistered(NsdServiceInfo serviceInfo) {
            // The name may differ from the one asked for, when another intercom holds it.
            registeredServiceName = serviceInfo.getServiceName();
        }

        // A failed registration leaves registeredServiceName null.
        @Override
        public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        }

        @Override
        public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
        }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        }
    };

    /**
     * Runs on the connection's own thread. Blocked peers are refused, approved ones accepted at
     * once, others after the user accepts. A refusal closes the socket without an answer.
     */
    private void serveClient(final Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // If the peer closes before sending a line, readLine returns null and trim throws
            // NullPointerException. Text that is not a number throws NumberFormatException. Both
            // are caught below and end the connection.
            int rtpPort = Integer.parseInt(reader.readLine().trim());
            // The address as text, which is the form the peer lists and name preferences use as
            // keys.
            String address = socket.getInetAddress().getHostAddress();

            // Evaluated left to right with short-circuiting. If busy, refuse without asking; if
            // blocked, refuse; if approved, accept; otherwise ask, which blocks this thread until
            // the user answers.
            boolean accepted = clientSocket == null && !ViewHelper.getPeerList(this, false).contains(address)
                    && (ViewHelper.getPeerList(this, true).contains(address) || askToAccept(address));

            final AudioStream stream;
            synchronized (this) {
                // Checked again under the lock, because another client may have been accepted
                // while the dialog waited. The first connection to get here wins.
                if (!accepted || clientSocket != null) {
                    socket.close();
                    return;
                }
                clientSocket = socket;
                // Bound to the local address of the socket, so RTP uses the same interface the
                // client reached.
                stream = new AudioStream(socket.getLocalAddress());
                stream.setCodec(AudioCodec.PCMU);
                stream.setMode(RtpStream.MODE_RECEIVE_ONLY);
                // Audio is expected from the port the client announced. Receive-only mode means
                // only the incoming audio is played.
                stream.associate(socket.getInetAddress(), rtpPort);
                stream.join(audioGroup);
                receiveStream = stream;
            }
            // The answer line is this stream's local port. It is written outside the lock.
            socket.getOutputStream().write((stream.getLocalPort() + "\n").getBytes(StandardCharsets.UTF_8));
            runOnUiThread(() -> {
                // Uses the captured stream rather than the field, which another thread may already
                // have cleared.
                adapterRemoteClientDevice.setData(stream);
                adapterRemoteClientDevice.notifyDataSetChanged();
            });

            // Holds the connection until the client leaves or the socket is closed here.
            while (reader.read() != -1) {
                // Any bytes after the handshake are discarded. The loop only waits for end of
                // stream, or for endClient to close the socket, which makes read throw.
                continue;
            }
        } catch (IOException | RuntimeException | InterruptedException e) {
            Log.d(TAG, "The client's connection ended", e);
        }
        // Runs whether the connection ended normally or with an error.
        endClient(socket);
    }

    private boolean askToAccept(final String address) throws InterruptedException {
        // Capacity one: the first offer wins and later offers fail without effect, so the dismiss
        // that follows a button press cannot override the answer.
        final ArrayBlockingQueue<Boolean> answer = new ArrayBlockingQueue<>(1);
        // Shows the stored name for the address if there is one, otherwise the address itself.
        final String name = PreferenceManager.getDefaultSharedPreferences(this).getString(address, address);
        runOnUiThread(() -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.DialogTheme);
            dialog.setTitle(R.string.connection_request);
            dialog.setMessage(String.format(Locale.getDefault(), "\"%s\" asks to connect to this intercom.", name));
            dialog.setPositiveButton("Accept", (dialogInterface, id) -> answer.offer(true));
            dialog.setNegativeButton("Decline", (dialogInterface, id) -> answer.offer(false));
            // Any other way out of the dialog declines; after a button the queue is already full.
            dialog.setOnDismissListener(dialogInterface -> answer.offer(false));
            dialog.show();
        });
        // Blocks the connection thread, not the UI thread, until the dialog is answered.
        return answer.take();
    }

    private void endClient(final Socket socket) {
        synchronized (this) {
            // Only the current client's state is cleared. A stale or refused socket is just
            // closed.
            if (socket != null && socket == clientSocket) {
                clientSocket = null;
                if (receiveStream != null) {
                    // The stream leaves the group before it is released.
                    receiveStream.join(null);
                    receiveStream.release();
                    receiveStream = null;
                }
            }
        }
        closeQuietly(socket);
        runOnUiThread(() -> {
            // Reads the field when the UI thread runs, so the row shows whichever client is
            // current by then, or none.
            adapterRemoteClientDevice.setData(receiveStream);
            adapterRemoteClientDevice.notifyDataSetChanged();
        });
    }

    @Override
    public void remoteClientDeviceSelected() {
        // Tapping the client row ends that client's connection.
        endClient(clientSocket);
    }

    // ---- Finding and connecting to remote intercoms ----

    private final NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
        }

        @Override
        public void onServiceFound(NsdServiceInfo service) {
            // Skips this intercom's own advertisement, compared by its registered name.
            if (service.getServiceName().equals(registeredServiceName)) {
                return;
            }
            // A resolve listener serves one resolve at a time, so each service gets its own.
            nsdManager.resolveService(service, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                }

                @Override
                public void onServiceResolved(NsdServiceInfo resolved) {
                    runOnUiThread(() -> {
                        boolean listed = false;
                        // Services are matched by name. A service that is already listed is
                        // replaced, for example after it resolves to a new host or port.
                        for (NsdServiceInfo item : adapterRemoteServerDevice.getItems()) {
                            listed |= item.getServiceName().equals(resolved.getServiceName());
                        }
                        if (listed) {
                            adapterRemoteServerDevice.updateItem(resolved.getServiceName(), resolved);
                        } else {
                            adapterRemoteServerDevice.addItem(resolved);
                        }
                        adapterRemoteServerDevice.notifyDataSetChanged();
                    });
                }
            });
        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
            runOnUiThread(() -> {
                adapterRemoteServerDevice.removeItem(service);
                adapterRemoteServerDevice.notifyDataSetChanged();
            });
        }
    };

    /**
     * A tap on a plain row connects; a tap while connecting or connected ends that connection.
     */
    @Override
    public void remoteServerDeviceSelected(final NsdServiceInfo service) {
        Socket socket;
        // Checking and setting remoteServerSocket under the lock stops two quick taps from
        // starting two connections.
        synchronized (this) {
            socket = remoteServerSocket;
            if (socket == null) {
                remoteServer = service;
                // The socket is created unconnected here, so a tap during the connect can close it
                // and abort connect.
                remoteServerSocket = new Socket();
                final Socket newSocket = remoteServerSocket;
                new Thread(() -> connectToServer(service, newSocket)).start();
            }
        }
        if (socket != null) {
            // Ends the current connection or attempt, even if the tapped row is a different
            // server.
            endServerConnection(socket);
        } else {
            // The tapped row can now show as connecting through isConnectingToRemoteServer.
            adapterRemoteServerDevice.notifyDataSetChanged();
        }
    }

    private void connectToServer(final NsdServiceInfo service, final Socket socket) {
        try {
            // Blocks with no timeout until the connection succeeds or fails, or the socket is
            // closed by another tap.
            socket.connect(new InetSocketAddress(service.getHost(), service.getPort()));
            final AudioStream stream = new AudioStream(socket.getLocalAddress());
            stream.setCodec(AudioCodec.PCMU);
            stream.setMode(RtpStream.MODE_SEND_ONLY);
            synchronized (this) {
                // A tap may have ended the attempt during the connect. The new stream is then
                // released, since nothing else holds it.
                if (socket != remoteServerSocket) {
                    stream.release();
                    return;
                }
                sendStream = stream;
            }
            // Sends this intercom's RTP port as the handshake line.
            socket.getOutputStream().write((stream.getLocalPort() + "\n").getBytes(StandardCharsets.UTF_8));

            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String answer = reader.readLine();
            // End of stream with no line means the server closed without answering, which is a
            // refusal. The finally block still cleans up.
            if (answer == null) {
                runOnUiThread(() -> Toast.makeText(this, R.string.connection_refused, Toast.LENGTH_LONG).show());
                return;
            }
            synchronized (this) {
                // Checked again because readLine can block for as long as the server's accept
                // dialog stays open.
                if (socket != remoteServerSocket) {
                    return;
                }
                // If the answer is not a number, NumberFormatException ends the connection through
                // the catch below.
                stream.associate(socket.getInetAddress(), Integer.parseInt(answer.trim()));
                stream.join(audioGroup);
                // Setting connectedHost is the step that turns connecting into connected for the
                // row checks.
                connectedHost = service.getHost().getHostAddress();
            }
            runOnUiThread(() -> adapterRemoteServerDevice.notifyDataSetChanged());

            // Holds the connection until the server drops it or the socket is closed here.
            while (reader.read() != -1) {
                // The server's stream is only watched for its end; any data on it is discarded.
                continue;
            }
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "The connection to the server ended", e);
        } finally {
            // Runs on every path, including the early returns, so the socket is always closed.
            endServerConnection(socket);
        }
    }

    private void endServerConnection(final Socket socket) {
        synchronized (this) {
            // The same current-socket guard as endClient, so a stale connection thread cannot
            // clear a newer connection.
            if (socket != null && socket == remoteServerSocket) {
                if (sendStream != null) {
                    sendStream.join(null);
                    sendStream.release();
                    sendStream = null;
                }
                remoteServerSocket = null;
                remoteServer = null;
                connectedHost = null;
            }
        }
        closeQuietly(socket);
        runOnUiThread(() -> adapterRemoteServerDevice.notifyDataSetChanged());
    }

    @Override
    public boolean isConnectedToRemoteServer(final String host) {
        // Compares host address strings; connectedHost is null while not connected, so this
        // returns false.
        return host.equals(connectedHost);
    }

    @Override
    public boolean isConnectedToRemoteServer() {
        return connectedHost != null;
    }

    @Override
    public boolean isConnectingToRemoteServer(final NsdServiceInfo server) {
        NsdServiceInfo connecting = remoteServer;
        // Connecting means a target has been chosen but no answer has arrived yet. The target is
        // matched by service name.
        return connecting != null && connectedHost == null
                && connecting.getServiceName().equals(server.getServiceName());
    }

    private static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Close errors are only printed. The caller goes on with its cleanup.
                e.printStackTrace();
            }
        }
    }
}
