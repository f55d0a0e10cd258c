/*
 * Shows the peers stored under the approved-list preference in a RecyclerView and lets the user
 * manage each one through dialogs. An adapter selection arrives in deviceNameSelected, whose
 * Submit button leads either to a remove confirmation or to a block confirmation; both
 * confirmations hand the change to ViewHelper. The screen then redraws through a preference
 * listener that is live only while the activity is resumed. Peer names are stored in the default
 * SharedPreferences under each address and changed through showEditNameDialog.
 */
package com.calranex.intercom;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calranex.intercom.adapters.AdapterPeerList;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements the adapter callbacks, so row taps and remove requests from AdapterPeerList open
 * dialogs on this activity.
 */
public class ActivityPeerWhitelist extends AppCompatActivity implements AdapterPeerList.AdapterPeerListInterface {

    private AdapterPeerList adapterWhitelist;
    /**
     * Empty-state message; it is GONE when the approved list has entries and VISIBLE otherwise,
     * written by onCreate and by the listener.
     */
    private TextView noApprovedPeersText;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Chooses day or night mode from a boolean preference defaulting to false, before the
        // layout is inflated.
        getDelegate().setLocalNightMode(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_key_night_mode), false) ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

        setContentView(R.layout.activity_whitelist);

        // Stored so the listener is registered and unregistered on one preferences instance.
        sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);

        // The true flag is the same value this screen passes to removePeerFromList for the
        // approved list; the block path passes false to addPeerToList.
        adapterWhitelist = new AdapterPeerList(this, true);

        noApprovedPeersText = findViewById(R.id.noApprovedPeersText);

        RecyclerView peerWhitelistRecyclerView = findViewById(R.id.peerWhitelist);

        Toolbar toolbar = findViewById(R.id.whitelistToolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        peerWhitelistRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager lm = new LinearLayoutManager(this);
        peerWhitelistRecyclerView.setLayoutManager(lm);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(peerWhitelistRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        peerWhitelistRecyclerView.addItemDecoration(dividerItemDecoration);

        peerWhitelistRecyclerView.setAdapter(adapterWhitelist);

        // Sets the empty-state text once from the adapter's count; afterwards only the listener
        // changes it.
        noApprovedPeersText.setVisibility(adapterWhitelist.getItemCount() > 0 ? View.GONE : View.VISIBLE);

        ViewHelper.showAds(this);

    }

    /**
     * Adapter callback for a selected peer, with itemID being the address shown in the dialog. The
     * two radio options are identified later by their label text, and Submit defers each action to
     * a confirmation dialog.
     */
    @Override
    public void deviceNameSelected(final String itemID, final String alternateName) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.DialogTheme);

        @SuppressLint("InflateParams")
        View dialogView = View.inflate(this, R.layout.dialog_list, null);

        RadioGroup selectionGroup;

        LinearLayout dialogListLayout = dialogView.findViewById(R.id.dialogListLayout);

        String remove = getString(R.string.remove_from_approved_list);
        String block = getString(R.string.add_to_blocked_list);

        selectionGroup = new RadioGroup(this);

        selectionGroup.addView(ViewHelper.addPeerOptionButton(this, remove));
        selectionGroup.addView(ViewHelper.addPeerOptionButton(this, block));

        dialogListLayout.addView(ViewHelper.layoutLineItem("IP Address", itemID, getApplicationContext()));
        dialogListLayout.addView(selectionGroup);

        dialog.setTitle(alternateName);
        dialog.setView(dialogView);

        dialog.setNeutralButton("Close", (dialogInterface, id) -> dialogInterface.dismiss());

        dialog.setNegativeButton("Edit Name", (dialogInterface, id) -> {
            showEditNameDialog(itemID, alternateName);
            dialogInterface.dismiss();
        });

        dialog.setPositiveButton("Submit", (dialogInterface, id) -> {

            // No checked option gives -1, findViewById returns null, and Submit simply dismisses.
            RadioButton selectedOption = dialogView.findViewById(selectionGroup.getCheckedRadioButtonId());

            // Compares the checked label against the two strings used to build the options; any
            // other label does nothing.
            if(selectedOption != null) {
                if (remove.equals(selectedOption.getText().toString())) {
                    showRemoveDialog(itemID, alternateName);
                } else {
                    if(selectedOption.getText().equals(block)) {
                        showBlockPeerDialog(itemID, alternateName);
                    }
                }
            }

            dialogInterface.dismiss();

        });

        // Guarded by isFinishing so no dialog is attached to a window that is being torn down.
        if(!isFinishing()) {
            AlertDialog alertDialog = dialog.create();
            alertDialog.show();
        }

    }

    /**
     * Edits the peer's display name, kept in the default SharedPreferences with the address as
     * key.
     */
    private void showEditNameDialog(final String address, String currentName) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.DialogTheme);
        final EditText newNameField = new EditText(ActivityPeerWhitelist.this);
        newNameField.setInputType(InputType.TYPE_CLASS_TEXT);

        String oldName = PreferenceManager.getDefaultSharedPreferences(this).getString(address, null);
        // Uses the saved name when there is one, otherwise the name passed from the adapter.
        newNameField.setText(oldName != null ? oldName : currentName);
        newNameField.requestFocus();
        newNameField.selectAll();

        dialog.setTitle("Edit Device Name");
        dialog.setView(newNameField);

        dialog.setPositiveButton("Save", (dialog1, id) -> {

            String newName = newNameField.getText().toString();

            // Each check toasts and returns, and the dialog still closes because AlertDialog
            // buttons dismiss by default. Example: a 4001-character name fails the second check
            // and is not saved; when nothing is stored, oldName is null and the duplicate check
            // cannot match.
            if(newName.length() == 0) {
                Toast.makeText(ActivityPeerWhitelist.this, "Cannot enter an empty name", Toast.LENGTH_LONG).show();
                return;
            }
            else if(newName.length() > 4000) {
                Toast.makeText(ActivityPeerWhitelist.this, "The name length is too long", Toast.LENGTH_LONG).show();
                return;
            }
            else if(newName.equals(oldName)){
                Toast.makeText(ActivityPeerWhitelist.this, "The name is already assigned to this device", Toast.LENGTH_LONG).show();
                return;
            }

            // Saved with apply(), which does not block; the adapter is then told to rebind so rows
            // can show the new name.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(address, newName).apply();

            if(adapterWhitelist != null) {
                adapterWhitelist.notifyDataSetChanged();
            }

        });

        dialog.setNegativeButton("Cancel", (dialog12, id) -> dialog12.dismiss());

        AlertDialog nameEdit = dialog.create();

        try {
            // Asks for the soft keyboard to open along with the dialog, matching the focused and
            // preselected field.
            if (nameEdit.getWindow() != null) {
                nameEdit.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        if(!isFinishing()) {
            nameEdit.show();
        }

    }

    /**
     * Confirmation for adding a peer to the blocked list; Yes calls addPeerToList with false, the
     * flag used for that list.
     */
    public void showBlockPeerDialog(String address, final String alternateName) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.DialogTheme);

        dialog.setTitle("Block Peer");
        dialog.setMessage(String.format(Locale.getDefault(), "Are you sure you want to %s \"%s\" %s the %s list?", "add", alternateName, "to", "blocked"));
        dialog.setNegativeButton("Cancel", (dialogInterface, id) -> dialogInterface.dismiss());
        dialog.setPositiveButton("Yes", (dialogInterface, id) -> {

            // The approved list on screen is not changed here; it redraws only if this change
            // touches the approved-list key.
            ViewHelper.addPeerToList(this, address, false);
            dialogInterface.dismiss();

        });

        if(!isFinishing()) {
            AlertDialog block = dialog.create();
            block.show();
        }

    }

    /**
     * Adapter interface method. Yes removes the peer with the true flag, the one this screen uses
     * for the approved list, and the listener then refreshes the view.
     */
    @Override
    public void showRemoveDialog(String address, final String alternateName) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);

        builder.setTitle("Remove Peer");
        builder.setMessage(String.format("Are you sure you want to remove \"%s\" from the approved device list?", alternateName));
        builder.setNegativeButton("Cancel", (dialogInterface, id) -> dialogInterface.dismiss());
        builder.setPositiveButton("Yes", (dialogInterface, id) -> {

            // Once the approved-list preference changes, the listener updates both the empty-state
            // text and the adapter.
            ViewHelper.removePeerFromList(this, address, true);
            dialogInterface.dismiss();

        });

        if(!isFinishing()) {
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

    }

    /**
     * The listener is kept in a final field because SharedPreferences references listeners weakly;
     * registering here means only a resumed activity gets updates.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paired with onResume so preferences stop calling back into a paused activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores every key except the approved list. Its value is parsed as a JSON array string, with
     * "[]" used when the key is absent.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener = (sharedPreferences, key) -> {

        if (key.equals(getString(R.string.pref_key_whitelist))) {

            if(noApprovedPeersText != null) {
                try {
                    JSONArray whiteList = new JSONArray(sharedPreferences.getString(key, new JSONArray().toString()));
                    // Only flips visibility on a mismatch: going from zero entries to one while
                    // the text is VISIBLE hides it, and a second entry changes nothing.
                    if (whiteList.length() > 0 && noApprovedPeersText.getVisibility() == View.VISIBLE) {
                        noApprovedPeersText.setVisibility(View.GONE);
                    } else if (whiteList.length() == 0 && noApprovedPeersText.getVisibility() == View.GONE) {
                        noApprovedPeersText.setVisibility(View.VISIBLE);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(adapterWhitelist != null) {
                try {
                    // A separate parse keeps the adapter update independent of the text view;
                    // malformed JSON is logged and the adapter keeps its old items.
                    adapterWhitelist.updateItems(new JSONArray(sharedPreferences.getString(key, new JSONArray().toString())));
                    adapterWhitelist.notifyDataSetChanged();
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

}
