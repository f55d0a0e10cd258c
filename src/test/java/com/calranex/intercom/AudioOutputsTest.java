/*
 * Drives the main screen's list of audio outputs under Robolectric, using a fake live-audio
 * speaker route and a shadow Bluetooth system route, then checks selecting, muting, renaming,
 * seek-bar dragging and the toolbar menu. Each test starts a fresh ActivityMain through
 * Screens.startMain and keeps its device list and the support MediaRouter. A test may register a
 * SpeakerProvider, whose volume field records each level the screen asks for. Rows are found by
 * their shown name, since list order depends on the routes and the chosen sort. Screens.idle runs
 * the main looper after each action so router callbacks and list rebinds land before the
 * assertions.
 */
package com.calranex.intercom;

import static com.calranex.intercom.Screens.idle;
import static com.calranex.intercom.Screens.latestDialog;
import static com.calranex.intercom.Screens.press;
import static com.calranex.intercom.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioOutputsTest {

    /** Plays a live-audio speaker with a variable volume, 0 to 10, as a device would. */
    static class SpeakerProvider extends MediaRouteProvider {
        /**
         * Starts at 6 so that a mute followed by an unmute can be seen returning to a nonzero
         * level; onSetVolume overwrites it with each requested level.
         */
        int volume = 6;

        SpeakerProvider(Context context) {
            super(context);
            // Publishing in the constructor means the route already exists when addSpeaker hands
            // the provider to the router.
            publish();
        }

        /**
         * Rebuilds the whole provider descriptor from the current volume; calling setDescriptor
         * again is how a provider reports a change, so the row's seek bar and icon can follow it.
         * Variable handling with a maximum of 10 gives the 0 to 10 seek bar range checked in the
         * drag test.
         */
        void publish() {
            IntentFilter liveAudio = new IntentFilter();
            liveAudio.addCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO);
            setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(
                    new MediaRouteDescriptor.Builder("speaker", "Kitchen speaker")
                            .addControlFilter(liveAudio)
                            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                            .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                            .setVolumeMax(10)
                            .setVolume(volume)
                            .build()).build());
        }

        @Override
        public RouteController onCreateRouteController(String routeId) {
            // The controller only overrides onSetVolume; each request is stored and republished,
            // so the router sees the new level.
            return new RouteController() {
                @Override
                public void onSetVolume(int newVolume) {
                    volume = newVolume;
                    publish();
                }
            };
        }
    }

    private ActivityMain activity;
    private RecyclerView list;
    private MediaRouter router;
    private SpeakerProvider speaker;

    @Before
    public void start() {
        activity = Screens.startMain().get();
        list = activity.findViewById(R.id.mediaRouterDevices);
        router = MediaRouter.getInstance(activity);
    }

    /**
     * Idling after addProvider lets the router take in the published descriptor and the list bind
     * a row for it before the caller looks it up.
     */
    private void addSpeaker() {
        speaker = new SpeakerProvider(activity);
        router.addProvider(speaker);
        idle();
    }

    /**
     * Scans every adapter position and compares the name text, throwing an AssertionError that
     * names the output when no row matches.
     */
    private View rowNamed(String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (name.equals(((TextView) row.findViewById(R.id.nameText)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void audioOutputsAreListedSelectedMutedAndRenamed() {
        // The device's own output is expected to be listed as Phone before anything is added.
        rowNamed("Phone");

        android.media.MediaRouter system = (android.media.MediaRouter) activity.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        // The shadow adds a Bluetooth route to the framework router; the test expects it listed as
        // TestBluetoothDevice with the Bluetooth audio icon.
        shadowOf(system).addBluetoothRoute();
        idle();
        ImageView bluetoothIcon = rowNamed("TestBluetoothDevice").findViewById(R.id.deviceIcon);
        assertEquals(R.drawable.ic_bluetooth_audio_black_24dp, shadowOf(bluetoothIcon.getDrawable()).getCreatedFromResId());

        addSpeaker();
        rowNamed("Kitchen speaker").findViewById(R.id.selectButton).performClick();
        idle();
        // The select button is expected to make the speaker the router's selected route and to
        // enable its seek bar.
        assertEquals("Kitchen speaker", router.getSelectedRoute().getName());
        assertTrue(rowNamed("Kitchen speaker").findViewById(R.id.deviceSeekbar).isEnabled());

        // The first tap on the seek-bar icon mutes, taking the speaker from 6 to 0; the second tap
        // restores the earlier level, 6.
        rowNamed("Kitchen speaker").findViewById(R.id.seekbarIcon).performClick();
        idle();
        assertEquals(0, speaker.volume);
        rowNamed("Kitchen speaker").findViewById(R.id.seekbarIcon).performClick();
        idle();
        assertEquals(6, speaker.volume);

        // Tapping the Phone name opens a dialog whose view is an EditText; saving the text
        // relabels the row, and rowNamed throws if it does not.
        rowNamed("Phone").findViewById(R.id.nameText).performClick();
        idle();
        ((EditText) shadowOf(latestDialog()).getView()).setText("Living room");
        press(AlertDialog.BUTTON_POSITIVE);
        rowNamed("Living room");
    }

    @Test
    public void aDragSetsTheVolumeAndHoldsBackRefreshesUntilItEnds() {
        addSpeaker();
        // Selects the router's last route, expected to be the speaker just added, without going
        // through the row's button.
        router.getRoutes().get(router.getRoutes().size() - 1).select();
        idle();
        SeekBar bar = rowNamed("Kitchen speaker").findViewById(R.id.deviceSeekbar);
        assertEquals(10, bar.getMax());
        assertEquals(6, bar.getProgress());

        // The listener is called directly in place of a finger drag; between start and stop
        // tracking the level still reaches the speaker (3), but the row must keep the same SeekBar
        // instance, showing it was not rebound mid-drag.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 3, true);
        idle();
        assertEquals(3, speaker.volume);
        // The route's volume changed, yet the row is not rebound under the finger.
        assertEquals(bar, rowNamed("Kitchen speaker").findViewById(R.id.deviceSeekbar));

        // Once tracking has stopped, a change to 0 is applied and the row is rebound, so its icon
        // switches to the volume-off drawable.
        drag.onStopTrackingTouch(bar);
        drag.onProgressChanged(bar, 0, true);
        idle();
        assertEquals(0, speaker.volume);
        assertEquals(R.drawable.ic_baseline_volume_off_24,
                shadowOf(((ImageView) rowNamed("Kitchen speaker").findViewById(R.id.seekbarIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theMenuSortsTheOutputsAndOpensTheOtherScreens() {
        addSpeaker();
        // Ascending name order puts Kitchen speaker ahead of Phone because K sorts before P;
        // descending reverses them.
        Screens.chooseMenuItem(activity, R.id.mainToolbar, R.id.nameAsc);
        assertEquals("Kitchen speaker", ((TextView) row(list, 0).findViewById(R.id.nameText)).getText().toString());
        Screens.chooseMenuItem(activity, R.id.mainToolbar, R.id.nameDesc);
        assertEquals("Phone", ((TextView) row(list, 0).findViewById(R.id.nameText)).getText().toString());

        // Each menu item must start its own screen; getNextStartedActivity returns the intent
        // fired by the choice just made, so each pass checks one item.
        for (Class<?> screen : List.of(ActivityPeerWhitelist.class, ActivityPeerBlacklist.class, ActivityBluetooth.class)) {
            int item = screen == ActivityBluetooth.class ? R.id.bluetoothScreen
                    : screen == ActivityPeerWhitelist.class ? R.id.approvedPeers : R.id.blockedPeers;
            Screens.chooseMenuItem(activity, R.id.mainToolbar, item);
            assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
