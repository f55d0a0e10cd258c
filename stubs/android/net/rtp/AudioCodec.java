/*
 * Stand-in for the platform class android.net.rtp.AudioCodec, which Robolectric's android-all
 * lacks: the one codec that the app names.
 */
package android.net.rtp;

public class AudioCodec {
    public static final AudioCodec PCMU = new AudioCodec();

    private AudioCodec() {
    }
}
