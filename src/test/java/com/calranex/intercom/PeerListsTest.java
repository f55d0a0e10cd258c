/*
 * Tests the approved and blocked peer screens and the ViewHelper list calls they rely on, all
 * backed by the default SharedPreferences. Lists are seeded as JSON arrays under their preference
 * keys before an activity is built, so the screen reads them at setup. Name dialogs are driven by
 * tapping a row's name, choosing an option and pressing the confirm buttons, after which both the
 * stored lists and the shown rows are checked. Custom names are expected under the peer id as a
 * preference key, and the peer screens are expected to start loading a banner ad.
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
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PeerListsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    private void store(int key, String json) {
        // commit writes synchronously, so the seeded list is stored before the activity built next
        // reads it.
        preferences.edit().putString(context.getString(key), json).commit();
    }

    /** Taps the row's name, chooses Edit Name and saves the given name. */
    private static void rename(RecyclerView list, String name) {
        row(list, 0).findViewById(R.id.peerNameInList).performClick();
        idle();
        press(AlertDialog.BUTTON_NEGATIVE);
        ((EditText) shadowOf(latestDialog()).getView()).setText(name);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static String rowName(RecyclerView list) {
        return ((TextView) row(list, 0).findViewById(R.id.peerNameInList)).getText().toString();
    }

    @Test
    public void approvedPeersCanBeBlockedRenamedAndRemoved() {
        store(R.string.pref_key_whitelist, "[\"peer-one\",\"peer-two\"]");
        ActivityPeerWhitelist activity = Robolectric.buildActivity(ActivityPeerWhitelist.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.peerWhitelist);
        View emptyText = activity.findViewById(R.id.noApprovedPeersText);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, emptyText.getVisibility());
        assertEquals("peer-one", rowName(list));

        // The name dialog shows the peer id; choosing the blocked-list option and pressing
        // positive twice, once to submit and once to confirm, moves peer-one from approved to
        // blocked.
        row(list, 0).findViewById(R.id.peerNameInList).performClick();
        idle();
        assertTrue(Screens.find(shadowOf(latestDialog()).getView(), "peer-one") != null);
        Screens.choose(latestDialog(), R.string.add_to_blocked_list);
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("peer-two"), ViewHelper.getPeerList(context, true));
        assertEquals(List.of("peer-one"), ViewHelper.getPeerList(context, false));
        assertEquals(1, list.getAdapter().getItemCount());

        // An empty name is refused with a toast and the row keeps its name.
        rename(list, "");
        assertEquals("Cannot enter an empty name", ShadowToast.getTextOfLatestToast());
        rename(list, "Front door");
        // The saved name is expected in preferences under the peer id as the key, and the row
        // shows it in place of the id.
        assertEquals("Front door", preferences.getString("peer-two", null));
        assertEquals("Front door", rowName(list));

        // The row's remove button asks for confirmation; once the last peer is gone, the
        // empty-list text becomes visible.
        row(list, 0).findViewById(R.id.remotePeerFromList).performClick();
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, emptyText.getVisibility());
    }

    @Test
    public void blockedPeersCanBeApprovedAndRemoved() {
        store(R.string.pref_key_blacklist, "[\"peer-one\",\"peer-two\"]");
        ActivityPeerBlacklist activity = Robolectric.buildActivity(ActivityPeerBlacklist.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.peerBlacklist);
        assertEquals(2, list.getAdapter().getItemCount());

        // Approving a blocked peer moves it to the approved list and drops it from this screen.
        Screens.submitOption(row(list, 0).findViewById(R.id.peerNameInList), R.string.add_to_approved_list);
        assertEquals(List.of("peer-one"), ViewHelper.getPeerList(context, true));
        assertEquals(1, list.getAdapter().getItemCount());

        // Removing from the blocked list leaves the approved list as it was.
        Screens.submitOption(row(list, 0).findViewById(R.id.peerNameInList), R.string.remove_from_blocked_list);
        assertEquals(List.of(), ViewHelper.getPeerList(context, false));
        assertEquals(List.of("peer-one"), ViewHelper.getPeerList(context, true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noBlockedPeersText).getVisibility());

        // Up leads back to the launcher.
        assertEquals(ActivityMain.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void aPeerStandsOnOneListOnce() {
        // A second add of the same peer leaves one entry, and removing from the blocked list a
        // peer it does not hold changes nothing.
        ViewHelper.addPeerToList(context, "peer-one", true);
        ViewHelper.addPeerToList(context, "peer-one", true);
        ViewHelper.addPeerToList(context, "peer-two", false);
        ViewHelper.removePeerFromList(context, "peer-one", false);
        assertEquals(List.of("peer-one"), ViewHelper.getPeerList(context, true));
        assertEquals(List.of("peer-two"), ViewHelper.getPeerList(context, false));
    }

    @Test
    public void peerScreensLoadABanner() {
        ActivityPeerBlacklist activity = Robolectric.buildActivity(ActivityPeerBlacklist.class).setup().get();
        // The test expects the banner to be loading once the screen is set up.
        assertTrue(((AdView) activity.findViewById(R.id.adView)).isLoading());
    }
}
