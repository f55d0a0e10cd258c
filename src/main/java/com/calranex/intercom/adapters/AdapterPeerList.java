/*
 * Lists remote peer ids stored in default shared preferences as a JSON array string. The
 * constructor's flag picks the whitelist key or the blacklist key. Each row shows the custom name
 * saved under the peer id, or the id itself, underlined. Tapping the name or the remove button
 * hands the id and shown name to the hosting context. updateItems swaps in a new array without
 * touching preferences or notifying the view.
 */
package com.calranex.intercom.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calranex.intercom.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class AdapterPeerList extends RecyclerView.Adapter<AdapterPeerList.ViewHolder> {
    private final SharedPreferences sharedPreferences;
    /**
     * Starts empty, so the item count is 0 when the stored string cannot be parsed.
     */
    private JSONArray jsonArray = new JSONArray();

    /**
     * The constructor's context, cast; it receives name taps and remove requests.
     */
    private final AdapterPeerListInterface mInterface;

    public AdapterPeerList(final Context context, final boolean whitelist) {

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        
        // A missing key yields the string of an empty JSON array, which parses to no rows.
        String jsonArrayString = sharedPreferences.getString(
                context.getString(whitelist ? R.string.pref_key_whitelist : R.string.pref_key_blacklist),
                new JSONArray().toString()
        );

        // A parse failure is only logged, and the list stays empty.
        try {
            jsonArray = new JSONArray(jsonArrayString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // A context without the interface fails at construction with a message naming it.
            mInterface = (AdapterPeerListInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("The class does not implement " + AdapterPeerListInterface.class.getSimpleName());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_whitelist, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // One item
        final String remotePeerId;

        try {
            remotePeerId = jsonArray.getString(position);

            // Each peer id doubles as a preference key for its custom name. A peer with no saved
            // name shows its id.
            final String savedDeviceValue = sharedPreferences.getString(remotePeerId, remotePeerId);

            final SpannableString spannableDeviceName = new SpannableString(
                    String.format(Locale.getDefault(), "%s", savedDeviceValue)
            );

            spannableDeviceName.setSpan(new UnderlineSpan(), 0, spannableDeviceName.length(), 0);

            holder.itemText.setText(spannableDeviceName);

            // Both callbacks receive the raw id and the name as shown, which equals the id when no
            // custom name exists.
            holder.itemText.setOnClickListener(view -> mInterface.deviceNameSelected(remotePeerId, savedDeviceValue));

            // Remove device id
            holder.removeButton.setOnClickListener(view -> mInterface.showRemoveDialog(remotePeerId, savedDeviceValue));

        } catch (JSONException e) {
            // Leave the item unbound when the entry cannot be read
        }

    }

    @Override
    public int getItemCount() {
        // The row count always follows the array currently held, including one set by updateItems.
        return jsonArray.length();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageButton removeButton;
        private final TextView itemText;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            removeButton = itemView.findViewById(R.id.remotePeerFromList);
            itemText = itemView.findViewById(R.id.peerNameInList);
        }
    }

    public void updateItems(final JSONArray jsonArray) {
        // Keeps the caller's array itself rather than a copy. It writes nothing to preferences and
        // does not notify, so the caller must refresh the view.
        this.jsonArray = jsonArray;
    }

    public  interface AdapterPeerListInterface {
        /**
         * The id is the preference key; customName is the text shown in the row.
         */
        void deviceNameSelected(final String remotePeerId, final String customName);
        void showRemoveDialog(final String remotePeerId, final String customName);
    }
}
