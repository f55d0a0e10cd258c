/*
 * Stand-in for the platform class android.net.rtp.RtpStream, which Robolectric's android-all
 * lacks. Only the members that the app calls. The local UDP socket is real; no RTP packets are
 * sent or read, since the audio engine that would do so is a device.
 */
package android.net.rtp;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class RtpStream {
    public static final int MODE_NORMAL = 0;
    public static final int MODE_SEND_ONLY = 1;
    public static final int MODE_RECEIVE_ONLY = 2;

    private final DatagramSocket socket;
    private InetAddress remoteAddress;
    private int remotePort = -1;
    private int mode = MODE_NORMAL;

    RtpStream(InetAddress address) throws SocketException {
        socket = new DatagramSocket(0, address);
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public InetAddress getRemoteAddress() {
        return remoteAddress;
    }

    public boolean isBusy() {
        return false;
    }

    public void setMode(int mode) {
        if (isBusy()) {
            throw new IllegalStateException("Busy");
        }
        if (mode < MODE_NORMAL || mode > MODE_RECEIVE_ONLY) {
            throw new IllegalArgumentException("Invalid mode");
        }
        this.mode = mode;
    }

    public void associate(InetAddress address, int port) {
        if (isBusy()) {
            throw new IllegalStateException("Busy");
        }
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("Invalid port");
        }
        remoteAddress = address;
        remotePort = port;
    }

    public void release() {
        if (isBusy()) {
            throw new IllegalStateException("Busy");
        }
        socket.close();
    }
}
