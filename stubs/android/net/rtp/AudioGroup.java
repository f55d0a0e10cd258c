/*
 * Stand-in for the platform class android.net.rtp.AudioGroup, which Robolectric's android-all
 * lacks: the plainest holder of a mode, with no audio engine behind it.
 */
package android.net.rtp;

public class AudioGroup {
    public static final int MODE_ON_HOLD = 0;
    public static final int MODE_NORMAL = 2;

    private int mode = MODE_ON_HOLD;

    public void setMode(int mode) {
        this.mode = mode;
    }
}
