/*
 * Fills a list with one "name", newline, "address" row per device from Utils.getPairedDevices,
 * keeping that call's order, and hands back the tapped device's address as the activity result.
 * The devices list is captured by the click handler, so a row's position indexes straight into it.
 */
package com.sybedor.miravik.bt;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sybedor.miravik.R;
import com.sybedor.miravik.utils.Utils;

import java.util.ArrayList;

/**
 * Lists the paired sensors. Picking one finishes with RESULT_OK and its address under
 * EXTRA_DEVICE_ADDRESS; leaving without a pick finishes with RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // Set before any row can be tapped, so every exit that skips the click handler keeps this
        // result.
        setResult(Activity.RESULT_CANCELED);

        final ArrayList<BluetoothDevice> devices = Utils.getPairedDevices(this);
        ArrayList<String> rows = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            // Rows are built in the same order as devices, which is what lets the click handler
            // use position as an index into devices.
            rows.add(device.getName() + "\n" + device.getAddress());
        }
        ListView list = findViewById(R.id.paired_devices);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent();
            // The address comes from the device object, not from the row text, so the display
            // format can change without affecting the result.
            intent.putExtra(EXTRA_DEVICE_ADDRESS, devices.get(position).getAddress());
            setResult(Activity.RESULT_OK, intent);
            finish();
        });
    }
}
