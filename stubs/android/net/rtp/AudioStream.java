/*
 * Stand-in for the platform class android.net.rtp.AudioStream, which Robolectric's android-all
 * lacks. Joining a group marks the stream busy, as on a device; no audio flows.
 */
package android.net.rtp;

import java.net.InetAddress;
import java.net.SocketException;

public class AudioStream extends RtpStream {
    private AudioCodec codec;
    private AudioGroup group;

    public AudioStream(InetAddress address) throws SocketException {
        super(address);
    }

    @Override
    public final boolean isBusy() {
        return group != null;
    }

    public void join(AudioGroup group) {
        synchronized (this) {
            if (this.group == group) {
                return;
            }
            if (group != null && (codec == null || getRemoteAddress() == null)) {
                throw new IllegalStateException("Codec or remote address is not set");
            }
            this.group = group;
        }
    }

    public void setCodec(AudioCodec codec) {
        if (isBusy()) {
            throw new IllegalStateException("Busy");
        }
        this.codec = codec;
    }
}
