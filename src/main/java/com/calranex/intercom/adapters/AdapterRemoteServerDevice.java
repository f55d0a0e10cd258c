/*
 * Shows discovered network services as rows in a RecyclerView. Each row has a display name, a
 * prompt and a button whose icon and tint follow connection state, which the adapter asks the
 * hosting Context for. The constructor casts that Context to the nested callback interface, and
 * clicks on a row's name or button are passed back through it. addItem, updateItem, removeItem and
 * sort change the adapter's own list but call no notify method, so the caller must refresh the
 * view afterwards.
 */
package com.calranex.intercom.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.nsd.NsdServiceInfo;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calranex.intercom.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class AdapterRemoteServerDevice extends RecyclerView.Adapter<AdapterRemoteServerDevice.ViewHolder> {

    private Context context;
    /**
     * A separate list filled in the constructor, so later adds or removes on the caller's list do
     * not show here; the service objects themselves are shared.
     */
    private final ArrayList<NsdServiceInfo> services;
    private InterfaceIntercomDevice mInterface;

    public AdapterRemoteServerDevice(ArrayList<NsdServiceInfo> services, Context context) {
        this.services = new ArrayList<>();
        this.services.addAll(services);
        this.context = context;
        try {
            // The Context must implement InterfaceIntercomDevice; otherwise the cast fails and is
            // rethrown with a message naming the interface.
            mInterface = (InterfaceIntercomDevice)context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Class does not implement " + InterfaceIntercomDevice.class.getSimpleName());
        }
    }



    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        NsdServiceInfo service = services.get(position);
        // Recycled rows may keep state from an earlier binding, so visibility is reset each time;
        // the volume controls are always hidden in this list.
        holder.itemView.setVisibility(View.VISIBLE);
        holder.volumeSeekbar.setVisibility(View.GONE);
        holder.seekbarIcon.setVisibility(View.GONE);

        // The listener captures this binding's service and sends its host address along with
        // whatever text the name view shows when clicked.
        holder.name.setOnClickListener(v -> {
            mInterface.deviceNameSelected(service.getHost().getHostAddress(), holder.name.getText().toString());
        });

        holder.description.setText(R.string.connect_prompt);

        holder.deviceIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_baseline_smartphone_24));

        holder.selectButton.setOnClickListener(v -> mInterface.remoteServerDeviceSelected(service));

        holder.selectButton.setBackgroundTintList(ColorStateList.valueOf(Color.LTGRAY));

        // Display names are stored in default preferences keyed by host address; when no name is
        // saved, the address itself is shown.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String displayName = sharedPreferences.getString(service.getHost().getHostAddress(), service.getHost().getHostAddress());

        SpannableString spannableString = new SpannableString(String.format(Locale.getDefault(), "%s", displayName));
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        // Posted to the view's queue, so the underlined text is applied after this bind call
        // returns.
        holder.name.post(() -> holder.name.setText(spannableString));
        // Three states: connected gets an accent tint, a close icon and the already-connected
        // prompt. Connecting keeps the light gray tint from above with a close icon and the
        // connecting prompt. Otherwise a check icon is shown and the connect prompt set earlier
        // stays.
        if (mInterface.isConnectedToRemoteServer(service.getHost().getHostAddress())) {
            holder.selectButton.post(() -> {
                holder.selectButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)));
                holder.selectButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_baseline_close_24));
                holder.description.setText(R.string.already_connected_prompt);
            });
        } else if (mInterface.isConnectingToRemoteServer(service)) {
            holder.selectButton.post(() -> {
                holder.selectButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_baseline_close_24));
                holder.description.setText(R.string.connecting_to_remote_peer);
            });
        } else {
            holder.selectButton.post(() -> {
                holder.selectButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_black_24dp));
                holder.selectButton.setBackgroundTintList(ColorStateList.valueOf(Color.LTGRAY));
            });
        }

    }


    @Override
    public int getItemCount() {
        return services.size();
    }


    /**
     * Sorts in place by host address string for the name ids. Collections.sort is stable and the
     * type ids and unknown ids compare everything as equal, so they leave the order unchanged.
     * connectedSort puts unconnected hosts before connected ones because Boolean.compare ranks
     * false below true.
     */
    public void sort(int sortType) {
        Collections.sort(services, (o1, o2) -> {
            if (sortType == R.id.nameAsc) {
                return o1.getHost().getHostAddress().compareTo(o2.getHost().getHostAddress());
            } else if (sortType == R.id.nameDesc) {
                return o2.getHost().getHostAddress().compareTo(o1.getHost().getHostAddress());
            } else if (sortType == R.id.typeAsc) {
                return 0;
            } else if (sortType == R.id.typeDesc) {
                return 0;
            } else if (sortType == R.id.connectedSort) {
                return Boolean.compare(mInterface.isConnectedToRemoteServer(o1.getHost().getHostAddress()), mInterface.isConnectedToRemoteServer(o2.getHost().getHostAddress()));
            }
            return 0;
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View layout;
        TextView name;
        TextView description;
        FloatingActionButton selectButton;
        ImageView deviceIcon;
        SeekBar volumeSeekbar;
        ImageView seekbarIcon;

        ViewHolder(View v) {
            super(v);
            layout = v;
            name = v.findViewById(R.id.nameText);
            description = v.findViewById(R.id.descriptionText);
            selectButton = v.findViewById(R.id.selectButton);
            deviceIcon = v.findViewById(R.id.deviceIcon);
            volumeSeekbar = v.findViewById(R.id.deviceSeekbar);
            seekbarIcon = v.findViewById(R.id.seekbarIcon);
        }
    }

    public void addItem(NsdServiceInfo service) {
        // Duplicates are detected with NsdServiceInfo.equals, not by service name.
        if (!services.contains(service)) {
            services.add(service);
        }
    }

    public ArrayList<NsdServiceInfo> getItems() {
        return services;
    }

    /**
     * Finds the first entry whose service name equals name and overwrites its host, port and name
     * in place. Later calls must use the new name to find it.
     */
    public void updateItem(final String name, final NsdServiceInfo updateService) {
        for (NsdServiceInfo service : services) {
            if (service.getServiceName().equals(name)) {
                service.setHost(updateService.getHost());
                service.setPort(updateService.getPort());
                service.setServiceName(updateService.getServiceName());
                break;
            }
        }
    }

    public void removeItem(NsdServiceInfo lostService) {
        // Matches on service name only and stops after the first hit, so the loop never continues
        // over indices shifted by the removal.
        for (int i = 0; i < services.size(); i++) {
            NsdServiceInfo info = services.get(i);
            if (info.getServiceName().equals(lostService.getServiceName())) {
                services.remove(info);
                break;
            }
        }
    }

    /**
     * Callbacks the hosting Context supplies: selection and name-click handlers, plus the
     * connection-state queries used when binding and sorting.
     */
    public interface InterfaceIntercomDevice {
        void remoteServerDeviceSelected(final NsdServiceInfo service);
        boolean isConnectedToRemoteServer(final String host);

        boolean isConnectingToRemoteServer(final NsdServiceInfo server);
        void deviceNameSelected(final String target, final String name);
    }
}
