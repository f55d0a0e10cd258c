/*
 * Lists MediaRouter routes that support live audio or the app's Cast category. Each row shows a
 * name, description, icon, select button and volume control. setData filters and stores the
 * routes, and onBindViewHolder both draws a row and calls back into the host. A selected Bluetooth
 * route is unselected when Bluetooth is down, and a selected route is reselected when the host has
 * no remote server connection. The mute toggle remembers each route's volume in a map keyed by
 * route id, so unmuting can restore it. Display names come from shared preferences keyed by route
 * id, then the host's Bluetooth name, then the route's own name.
 */
package com.calranex.intercom.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calranex.intercom.R;
import com.calranex.intercom.ViewHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AdapterMediaRouterDevice extends RecyclerView.Adapter<AdapterMediaRouterDevice.ViewHolder> {
    /**
     * Route id to the volume it had just before this adapter muted it. The map lives as long as
     * the adapter, so the level survives rebinds.
     */
    private final HashMap<String, Integer> volumeLevelBeforeMute = new HashMap<>();
    /**
     * Routes kept by setData, in display order; positions index this list.
     */
    private final ArrayList<MediaRouter.RouteInfo> mediaRoutes = new ArrayList<>();
    private final Context context;
    /**
     * The constructor's context, cast; it is also passed to ViewHelper for the seek bar.
     */
    private final InterfaceIntercomDevice mInterface;

    public AdapterMediaRouterDevice(final Context context) {
        this.context = context;
        try {
            mInterface = (InterfaceIntercomDevice) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException("Class does not implement " + InterfaceIntercomDevice.class.getSimpleName());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device, parent, false);

        return new ViewHolder(view);
    }

    @SuppressLint("NewApi")
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Holders are kept out of the recycle pool, so one route's views and click listeners are
        // never reused for another route.
        holder.setIsRecyclable(false);

        final MediaRouter.RouteInfo routeInfo = mediaRoutes.get(position);

        boolean isSupportedRoute = false;

        // A route counts as supported if it handles live audio or the Cast category built from the
        // app_id string.
        if (routeInfo.supportsControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO) ||
                routeInfo.supportsControlCategory(CastMediaControlIntent.categoryForCast(context.getString(R.string.app_id)))
        ) {
            isSupportedRoute = true;
        }


        // setData already drops unsupported routes; this also hides a route whose categories no
        // longer match at bind time.
        if (!isSupportedRoute) {
            holder.itemView.setVisibility(View.GONE);
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
        }

        // We need to test if bluetooth is connected on the system.
        final boolean isBluetoothConnected = mInterface.isBluetoothConnected();

        // Binding has a side effect here: a selected Bluetooth route asks the host to unselect
        // when the system reports Bluetooth is not connected.
        if (routeInfo.isSelected() && routeInfo.isBluetooth() && !isBluetoothConnected) {
            mInterface.unselect();
        }

        // Volume controls are live only for a selected route with variable volume, and for
        // Bluetooth only while Bluetooth is connected. The icon choice below uses the same test.
        if (routeInfo.isSelected() &&
                (routeInfo.getVolumeHandling() == MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE) &&
                (!routeInfo.isBluetooth() || isBluetoothConnected)
        ) {

            // Views change only when their state differs; a disabled control shows its icon at
            // half opacity.
            if (!holder.volumeSeekbar.isEnabled()) {
                holder.volumeSeekbar.setEnabled(true);
                holder.volumeIcon.setAlpha(1.0f);
                holder.volumeIcon.setEnabled(true);
            }
        } else {
            if (holder.volumeSeekbar.isEnabled()) {
                holder.volumeSeekbar.setEnabled(false);
                holder.volumeIcon.setAlpha(0.5f);
                holder.volumeIcon.setEnabled(false);
            }
        }

        holder.volumeIcon.setOnClickListener(view -> {
            // Unmuting starts from a tenth of the route's maximum, rounded: max 15 gives
            // round(1.5) = 2. A remembered level in 1..max replaces it.
            if (routeInfo.getVolume() == 0) {
                // Restore un-mute
                int un_mute = Math.round(routeInfo.getVolumeMax() / 10.0f);

                if (volumeLevelBeforeMute.containsKey(routeInfo.getId())) {
                    final Integer muteLevel = volumeLevelBeforeMute.get(routeInfo.getId());
                    if (muteLevel != null && muteLevel <= routeInfo.getVolumeMax() && muteLevel > 0) {
                        un_mute = muteLevel;
                    }
                }

                // requestSetVolume only asks the route to change. The icon switches only if
                // getVolume already reports a level above zero.
                routeInfo.requestSetVolume(un_mute);

                if (routeInfo.getVolume() > 0) {
                    holder.volumeIcon.setImageDrawable(
                            ContextCompat.getDrawable(context, R.drawable.ic_baseline_volume_up_24)
                    );
                }


            } else {
                // Mute
                volumeLevelBeforeMute.put(routeInfo.getId(), routeInfo.getVolume());
                // The current level was saved under the route id first, so the next unmute can
                // restore it.
                routeInfo.requestSetVolume(0);

                if (routeInfo.getVolume() == 0) {
                    holder.volumeIcon.setImageDrawable(
                            ContextCompat.getDrawable(context, R.drawable.ic_baseline_volume_off_24)
                    );
                }

            }


        });

        // Configure contextual image
        holder.volumeIcon.setImageDrawable((routeInfo.getVolume() > 0 && routeInfo.isSelected() &&
                (routeInfo.getVolumeHandling() == MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE) &&
                (!routeInfo.isBluetooth() || isBluetoothConnected)) ?
                ContextCompat.getDrawable(context, R.drawable.ic_baseline_volume_up_24) :
                ContextCompat.getDrawable(context, R.drawable.ic_baseline_volume_off_24)
        );

        // Configure the volume seek bar for this route
        ViewHelper.configVolumeSeekBar(context, routeInfo, holder.volumeSeekbar, mInterface,
                holder.volumeIcon);

        // Check if device was tagged with custom names
        final String taggedDeviceName = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(routeInfo.getId(), null);

        // The name is taken from preferences under the route id if tagged, else from the host for
        // Bluetooth routes, else from the route.
        final SpannableString spannableDeviceName = new SpannableString(
                String.format(Locale.getDefault(), "%s", (taggedDeviceName == null ?
                        (routeInfo.isBluetooth() ? mInterface.getBluetoothDeviceName(routeInfo) : routeInfo.getName())
                        : taggedDeviceName)
                )
        );

        // The whole name is underlined to mark it as tappable; a tap sends the route to
        // deviceNameSelected.
        spannableDeviceName.setSpan(new UnderlineSpan(), 0, spannableDeviceName.length(), 0);

        holder.name.setText(spannableDeviceName);


        holder.name.setOnClickListener(view -> mInterface.deviceNameSelected(routeInfo));

        // The description is the route's own text as reported by MediaRouter.
        holder.description.setText(routeInfo.getDescription());

        // Config the routerInfo icon
        if (routeInfo.getIconUri() == null) {
            // default icon
            if (routeInfo.isBluetooth()) {
                // With no icon URI, Bluetooth is checked before TV, so a Bluetooth TV route gets
                // the Bluetooth icon.
                holder.deviceIcon.setImageDrawable(ContextCompat
                        .getDrawable(context, R.drawable.ic_bluetooth_audio_black_24dp));
            } else if (routeInfo.getDeviceType() == MediaRouter.RouteInfo.DEVICE_TYPE_TV) {
                holder.deviceIcon.setImageDrawable(ContextCompat
                        .getDrawable(context, R.drawable.ic_baseline_tv_24));

            } else {
                holder.deviceIcon.setImageDrawable(ContextCompat
                        .getDrawable(context, R.drawable.ic_speaker_black_24dp));
            }

        } else {
            // A route that supplies an icon URI always uses it instead of the defaults.
            holder.deviceIcon.setImageURI(routeInfo.getIconUri());
        }

        // The tap passes this row's seek bar and icon, so the host can drive this route's volume
        // controls.
        holder.selectButton.setOnClickListener(view -> mInterface.deviceSelected(routeInfo, holder.volumeSeekbar, holder.volumeIcon));

        // With no remote server connection, binding a selected route calls deviceSelected as a tap
        // would, and this repeats on every rebind. The button is tinted with the accent colour;
        // all other rows are light gray.
        if (routeInfo.isSelected() && !mInterface.isConnectedToRemoteServer()) {
            // Trigger fab click (select device)
            mInterface.deviceSelected(routeInfo, holder.volumeSeekbar, holder.volumeIcon);
            holder.selectButton.setBackgroundTintList(ColorStateList
                    .valueOf(ContextCompat.getColor(context, R.color.colorAccent)));
        } else {
            holder.selectButton.setBackgroundTintList(ColorStateList.valueOf(Color.LTGRAY));
        }

    }

    /**
     * Replaces the list with the supported routes from data. It does not notify, so the caller
     * must refresh the view.
     */
    public void setData(final List<MediaRouter.RouteInfo> data) {

        // Filter routers that we only need to consider.
        mediaRoutes.clear();

        for (final MediaRouter.RouteInfo routeInfo : data) {

            // Routes supporting neither category are skipped; everything else keeps its order from
            // data.
            if (!routeInfo.supportsControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO) &&
                    !routeInfo.supportsControlCategory(CastMediaControlIntent.categoryForCast(context.getString(R.string.app_id)))) {
                continue;
            }

            mediaRoutes.add(routeInfo);
        }

    }

    @Override
    public int getItemCount() {
        return mediaRoutes.size();
    }

    static
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView description;
        FloatingActionButton selectButton;
        ImageView deviceIcon;
        SeekBar volumeSeekbar;
        ImageButton volumeIcon;

        View layout;

        ViewHolder(View layout) {
            super(layout);

            this.layout = layout;

            name = layout.findViewById(R.id.nameText);
            description = layout.findViewById(R.id.descriptionText);
            selectButton = layout.findViewById(R.id.selectButton);
            deviceIcon = layout.findViewById(R.id.deviceIcon);

            volumeSeekbar = layout.findViewById(R.id.deviceSeekbar);

            volumeIcon = layout.findViewById(R.id.seekbarIcon);

        }
    }

    public void sort(final int id) {
        Collections.sort(mediaRoutes, (a, b) -> {
            // Ascending
            if (id == R.id.nameAsc) {
                // Names compare case-sensitively, so uppercase names come first in ascending
                // order.
                return a.getName().compareTo(b.getName());
            } else if (id == R.id.nameDesc) {
                // Descending
                return b.getName().compareTo(a.getName());
            } else if (id == R.id.typeAsc) {
                // Type ascending
                return Integer.compare(a.getPlaybackType(), b.getPlaybackType());
            } else if (id == R.id.typeDesc) {
                // Type descending
                return Integer.compare(b.getPlaybackType(), a.getPlaybackType());
            } else if (id == R.id.connectedSort) {
                // Listed by connection state
                return Integer.compare(a.getConnectionState(), b.getConnectionState());
            }

            // Any other id makes every pair equal, and the stable sort keeps the current order.
            return 0;
        });
    }

    /**
     * Implemented by the hosting context. setIsSeeking is not called in this class; the whole
     * interface is handed to ViewHelper.configVolumeSeekBar.
     */
    public interface InterfaceIntercomDevice {
        void deviceNameSelected(MediaRouter.RouteInfo routeInfo);

        boolean isConnectedToRemoteServer();

        void deviceSelected(MediaRouter.RouteInfo routeInfo, SeekBar volumeSeekbar, ImageView volumeIcon);

        boolean isBluetoothConnected();

        void unselect();

        void setIsSeeking(boolean isSeeking);

        String getBluetoothDeviceName(MediaRouter.RouteInfo routeInfo);
    }
}
