/*
 * Shows at most one row, for the remote client whose audio arrives on receiveStream. The row's
 * volume controls act on the device's voice-call stream through AudioManager, not on the RTP
 * stream. The count is 1 only while the stream exists, is busy and has a remote address. Binding
 * sets up the volume controls on the UI thread, then reads the remote host on a worker thread.
 * Work needing the host is posted back to the views: the tagged name and the mute toggle, which
 * remembers levels per host in volumeLevelBeforeMute.
 */
package com.calranex.intercom.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.net.rtp.AudioStream;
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
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calranex.intercom.R;

import java.util.HashMap;
import java.util.Locale;

public class AdapterRemoteClientDevice extends RecyclerView.Adapter<AdapterRemoteClientDevice.ViewHolder> {
    /**
     * Remote host address to the voice-call volume it had before this adapter muted it; it
     * survives rebinds.
     */
    private final HashMap<String, Integer> volumeLevelBeforeMute = new HashMap<>();
    /**
     * Set once to STREAM_VOICE_CALL; every volume read and write here goes through this stream.
     */
    final int AUDIO_STREAM;
    private final Context context;
    /**
     * Replaced by setData; getItemCount and each bind read the current value.
     */
    private AudioStream receiveStream;
    private final InterfaceIntercomDevice mInterface;

    public AdapterRemoteClientDevice(final Context context, final AudioStream receiveStream) {
        AUDIO_STREAM = AudioManager.STREAM_VOICE_CALL;
        this.receiveStream = receiveStream;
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

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // With no stream, the row is left exactly as inflated.
        if (receiveStream == null) {
            return;
        }

        holder.itemView.setVisibility(View.VISIBLE);

        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Configure SeekBars
        if (audioManager.isVolumeFixed()) {
            // On fixed-volume devices the controls are hidden but still configured below.
            holder.volumeSeekbar.setVisibility(View.GONE);
            holder.volumeIcon.setVisibility(View.GONE);
        }

        // Common Volume Bar
        holder.volumeSeekbar.setMax(audioManager
                .getStreamMaxVolume(AUDIO_STREAM));
        // Init control stream volume
        holder.volumeSeekbar.setProgress(audioManager.getStreamVolume(AUDIO_STREAM));
        // Only user drags write the system volume. The mute toggle's setProgress calls arrive with
        // isUser false, so they never set the volume a second time.
        holder.volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int newProgress, boolean isUser) {
                if (isUser) {
                    audioManager.setStreamVolume(AUDIO_STREAM, newProgress, 0);

                    // The icon follows the volume read back from the system, which can differ from
                    // the requested progress.
                    if (audioManager.getStreamVolume(AUDIO_STREAM) <= 0) {
                        holder.volumeIcon.setImageDrawable(
                                ContextCompat.getDrawable(context, R.drawable.ic_baseline_volume_off_24)
                        );
                    } else {
                        holder.volumeIcon.setImageDrawable(
                                ContextCompat.getDrawable(context, R.drawable.ic_baseline_volume_up_24)
                        );
                    }

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The initial icon reflects the stream's current volume, whatever the seek bar shows.
        holder.volumeIcon.setImageDrawable(
                (audioManager.getStreamVolume(AUDIO_STREAM) > 0) ?
                        ContextCompat.getDrawable(context, R.drawable.ic_baseline_volume_up_24) :
                        ContextCompat.getDrawable(context, R.drawable.ic_baseline_volume_off_24)
        );

        holder.description.setText(R.string.remote_device_connected);

        holder.deviceIcon.setImageDrawable(
                ContextCompat.getDrawable(context, R.drawable.ic_baseline_smartphone_24)
        );

        // The close icon and accent tint mark this row's button as the way to end the remote
        // session.
        holder.selectButton.setOnClickListener(view -> mInterface.remoteClientDeviceSelected());
        holder.selectButton.setImageDrawable(ContextCompat
                .getDrawable(context, R.drawable.ic_baseline_close_24));
        // Apply the tint once the button has been laid out
        holder.selectButton.post(() -> holder.selectButton.setBackgroundTintList(ColorStateList
                .valueOf(ContextCompat.getColor(context, R.color.colorAccent))));

        // Reads the remote host off the main thread, from the stream this bind saw. Every view
        // change it leads to is posted back to the views.
        final AudioStream stream = receiveStream;
        // The stream is captured in a final local, so a later setData cannot change which host
        // this bind resolves.
        new Thread(() -> {
            final String remoteHost = stream.getRemoteAddress().getHostAddress();

            // The name is looked up in preferences under the host address, defaulting to the
            // address itself.
            holder.name.post(() -> {

                // Check if device was tagged with custom names
                final String taggedDeviceName = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(remoteHost, remoteHost);

                final SpannableString spannableDeviceName = new SpannableString(
                        String.format(
                                Locale.getDefault(),
                                "%s",
                                taggedDeviceName
                        ));

                spannableDeviceName.setSpan(new UnderlineSpan(), 0, spannableDeviceName.length(), 0);

                holder.name.setText(spannableDeviceName);


                // The callback receives the host and the text currently shown, read at tap time.
                holder.name.setOnClickListener(view -> mInterface.deviceNameSelected(
                        remoteHost,
                        holder.name.getText().toString()
                ));


            });

            // The mute toggle is attached only once the host is known, because remembered levels
            // are keyed by it.
            holder.volumeIcon.post(() -> holder.volumeIcon.setOnClickListener(view -> {

                // Unmuting starts from a tenth of the seek bar maximum, rounded: max 5 gives
                // round(0.5) = 1. A remembered level in 1..max replaces it.
                if (holder.volumeSeekbar.getProgress() <= 0) {
                    // Restore un-mute
                    int un_mute = Math.round(holder.volumeSeekbar.getMax() / 10.0f);

                    if (volumeLevelBeforeMute.containsKey(remoteHost)) {
                        final Integer muteLevel = volumeLevelBeforeMute.get(remoteHost);
                        if (muteLevel != null && muteLevel <= holder.volumeSeekbar.getMax() && muteLevel > 0) {
                            un_mute = muteLevel;
                        }
                    }

                    // The seek bar moves to the restored level only if the stream reads back above
                    // zero after the request.
                    audioManager.setStreamVolume(AUDIO_STREAM, un_mute, 0);

                    if (audioManager.getStreamVolume(AUDIO_STREAM) > 0) {
                        holder.volumeIcon.setImageDrawable(
                                ContextCompat.getDrawable(context, R.drawable.ic_baseline_volume_up_24)
                        );


                        holder.volumeSeekbar.setProgress(un_mute);

                    }


                } else {
                    // Mute
                    volumeLevelBeforeMute.put(remoteHost, audioManager.getStreamVolume(AUDIO_STREAM));
                    // The level read just before this was saved under the host. The seek bar and
                    // icon drop to zero only if the stream then reads 0.
                    audioManager.setStreamVolume(AUDIO_STREAM, 0, 0);

                    if (audioManager.getStreamVolume(AUDIO_STREAM) == 0) {
                        holder.volumeIcon.setImageDrawable(
                                ContextCompat.getDrawable(context, R.drawable.ic_baseline_volume_off_24)
                        );


                        holder.volumeSeekbar.setProgress(0);

                    }

                }


            }));

        }).start();

    }

    /**
     * Swaps the stream without notifying, so the caller must refresh the view for the count change
     * to show.
     */
    public void setData(final AudioStream data) {
        receiveStream = data;
    }

    @Override
    public int getItemCount() {
        // Example: a busy stream with a null remote address gives 0 rows, so the host lookup in
        // bind never runs for it.
        return receiveStream != null && receiveStream.isBusy() && receiveStream.getRemoteAddress() != null ? 1 : 0;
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

    /**
     * Implemented by the hosting context; senderAddress is the host string used as the preference
     * key.
     */
    public interface InterfaceIntercomDevice {
        void deviceNameSelected(final String senderAddress, final String senderAddressCurrentName);

        void remoteClientDeviceSelected();
    }
}
