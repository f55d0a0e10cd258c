/*
 * Shows Bluetooth devices in a RecyclerView, one row per device, labelled with its name or,
 * failing that, its address. The hosting context must implement AdapterBluetoothDeviceInterface. A
 * tap on a row goes to that interface, and the interface also answers the connection queries that
 * colour each row. The device list changes through addItem, addAll, removeItem, removeAllItems and
 * sort. None of these calls a notify method, so the rows on screen change only when the adapter is
 * refreshed elsewhere.
 */
package com.calranex.intercom.adapters;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calranex.intercom.R;

import java.util.ArrayList;
import java.util.Collections;

public class AdapterBluetoothDevice extends RecyclerView.Adapter<AdapterBluetoothDevice.ViewHolder> {
    /**
     * Devices in display order; a row's adapter position indexes straight into this list.
     */
    private ArrayList<BluetoothDevice> devices = new ArrayList<>();
    private final Context context;

    /**
     * The constructor's context, cast. It receives row taps and reports whether a device is
     * connected and active.
     */
    private AdapterBluetoothDeviceInterface mInterface;


    public AdapterBluetoothDevice(final Context context) {
        this.context = context;
        try {
            // The cast happens at construction, so a context without the interface fails at once
            // with a message naming the interface, not at the first tap.
            mInterface = (AdapterBluetoothDeviceInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("The context does not implement " + AdapterBluetoothDeviceInterface.class.getSimpleName());
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_bluetooth_device, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint({"NewApi", "MissingPermission"})
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // The background is set only for connected devices and never cleared. Keeping holders out
        // of the recycle pool stops a reused row from carrying another device's colour.
        holder.setIsRecyclable(false);

        final BluetoothDevice device = devices.get(position);

        // Falls back to the hardware address when the name is null or empty, so a device reporting
        // "" shows its address.
        holder.name.setText(device.getName() == null || device.getName().length() == 0 ? device.getAddress() : device.getName());

        holder.layout.setOnClickListener(view -> {
            // Blocks further taps so one row cannot start a second bond or fetch. The next bind
            // re-enables it, because setOnClickListener makes the view clickable again.
            view.setClickable(false);

            // Both BOND_NONE and BOND_BONDING go through createBondAndFetch; only BOND_BONDED
            // devices are fetched directly.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                // Bond bluetooth device
                mInterface.createBondAndFetch(device);
            } else {
                mInterface.fetch(device);
            }

        });

        // Disconnected devices keep the layout's own background; connected ones are green when
        // active and gray otherwise.
        if (mInterface.isConnected(device)) {
            if (mInterface.isSupposedlyActive(device)) {
                holder.layout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.holo_green_dark));
            } else {
                holder.layout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.darker_gray));
            }

        }

    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public void sort(final int id) {
        Collections.sort(devices, (bluetoothDevice, otherBluetoothDevice) -> {
            // A device may report no name; it sorts as an empty one.
            final String name = bluetoothDevice.getName() == null ? "" : bluetoothDevice.getName();
            final String otherName = otherBluetoothDevice.getName() == null ? "" : otherBluetoothDevice.getName();
            // Sort ascending;
            if (id == R.id.nameAsc) {
                // String.compareTo is case-sensitive, so "Zed" sorts before "abc".
                return name.compareTo(otherName);
            } else if (id == R.id.nameDesc) {
                // Sort descending
                return otherName.compareTo(name);
            } else if (id == R.id.typeAsc) {
                // Sort type ascending
                return 0;
            } else if (id == R.id.typeDesc) {
                // Sort type descending
                return 0;
            }

            // The type ids and any other id make every pair compare equal. Collections.sort is
            // stable, so the list then keeps its current order.
            return 0;
        });
    }

    public void addAll(final ArrayList<BluetoothDevice> bluetoothDevices) {
        for (final BluetoothDevice device : bluetoothDevices) {
            addItem(device);
        }
    }

    public void addItem(final BluetoothDevice bluetoothDevice) {
        // BluetoothDevice.equals compares addresses, so a device reported twice is listed once.
        if (!devices.contains(bluetoothDevice)) {
            devices.add(bluetoothDevice);
        }
    }

    public void removeItem(final BluetoothDevice bluetoothDevice) {
        // Removing a device that is not in the list leaves it unchanged.
        devices.remove(bluetoothDevice);
    }

    public void removeAllItems() {
        devices.clear();
    }

    static
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView name;

        View layout;

        ViewHolder(View layout) {
            super(layout);
            name = layout.findViewById(R.id.nameText);
            this.layout = layout;
        }
    }

    /**
     * Implemented by the hosting context; fetch is used only for devices that are already bonded.
     */
    public interface AdapterBluetoothDeviceInterface {
        void createBondAndFetch(final BluetoothDevice device);
        void fetch(final BluetoothDevice device);
        boolean isConnected(BluetoothDevice device);
        boolean isSupposedlyActive(BluetoothDevice device);
    }
}
