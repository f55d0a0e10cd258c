package com.calranex.intercom;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.mediarouter.media.MediaRouter;
import androidx.preference.PreferenceManager;

import com.calranex.intercom.adapters.AdapterMediaRouterDevice;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Helpers shared by the screens: the ad banner, the rows of the peer dialogs, the approved and
 * blocked peer lists, and the volume bar of a media route.
 */
public class ViewHelper {

    /**
     * Loads a banner into the screen's AdView. Offline the request fails and nothing shows.
     */
    public static void showAds(final Activity activity) {
        AdView adView = activity.findViewById(R.id.adView);
        if (adView != null) {
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * The text is set as a plain String, since the dialogs match the checked option by its text.
     */
    public static RadioButton addPeerOptionButton(final Context context, final String text) {
        RadioButton radioButton = new RadioButton(context);
        radioButton.setText(text);
        return radioButton;
    }

    public static View layoutLineItem(final String label, final String value, final Context context) {
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        TextView labelText = new TextView(context);
        labelText.setText(String.format("%s: ", label));
        TextView valueText = new TextView(context);
        valueText.setText(value);
        line.addView(labelText);
        line.addView(valueText);
        return line;
    }

    /**
     * The addresses on the approved (whitelist) or blocked list, stored as a JSON array in the
     * default preferences. A missing or unreadable list reads as empty.
     */
    public static List<String> getPeerList(final Context context, final boolean whitelist) {
        List<String> peers = new ArrayList<>();
        String json = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(listKey(whitelist)), new JSONArray().toString());
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                peers.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return peers;
    }

    /**
     * A peer stands on at most one list, so adding it to one takes it off the other, in the same
     * edit. A peer already on the list changes nothing.
     */
    public static void addPeerToList(final Context context, final String address, final boolean whitelist) {
        List<String> peers = getPeerList(context, whitelist);
        if (peers.contains(address)) {
            return;
        }
        peers.add(address);
        List<String> otherPeers = getPeerList(context, !whitelist);
        otherPeers.remove(address);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(listKey(whitelist)), new JSONArray(peers).toString())
                .putString(context.getString(listKey(!whitelist)), new JSONArray(otherPeers).toString())
                .apply();
    }

    public static void removePeerFromList(final Context context, final String address, final boolean whitelist) {
        List<String> peers = getPeerList(context, whitelist);
        if (peers.remove(address)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(context.getString(listKey(whitelist)), new JSONArray(peers).toString())
                    .apply();
        }
    }

    private static int listKey(final boolean whitelist) {
        return whitelist ? R.string.pref_key_whitelist : R.string.pref_key_blacklist;
    }

    /**
     * Ties the bar to the route's volume. A drag sets the volume and the icon; while it lasts the
     * host is told to hold back list refreshes.
     */
    public static void configVolumeSeekBar(final Context context, final MediaRouter.RouteInfo routeInfo,
                                           final SeekBar seekBar,
                                           final AdapterMediaRouterDevice.InterfaceIntercomDevice mInterface,
                                           final ImageButton volumeIcon) {
        seekBar.setMax(routeInfo.getVolumeMax());
        seekBar.setProgress(routeInfo.getVolume());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    routeInfo.requestSetVolume(progress);
                    volumeIcon.setImageDrawable(ContextCompat.getDrawable(context, progress > 0 ?
                            R.drawable.ic_baseline_volume_up_24 : R.drawable.ic_baseline_volume_off_24));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                mInterface.setIsSeeking(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                mInterface.setIsSeeking(false);
            }
        });
    }
}
