/*
 * Hosts a BluetoothSearchHelper, attached in onCreate, and shows its status text in an action-view
 * menu item. Location permission requests go through onSettingsRequested. The result either starts
 * the scan or stores the refusal in settings. The application is marked active from onStart until
 * onDestroy, which also unregisters the helper's receivers.
 */
package com.sybedor.miravik.activities;

import bluetooth.setup.BluetoothSearchHelper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.utils.LocationDialog;

public class GettingStartedActivity extends FragmentActivity implements LocationDialog.LocationDialogHost {
    BluetoothSearchHelper connectionFlow;
    TextView statusTextView;
    /**
     * Text displayed until setStatusText replaces it. It is re-applied each time the menu is
     * rebuilt.
     */
    String statusText = "Getting Connected";
    @Override
    public Context getContext() {
        return this;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getting_started);
        connectionFlow = new BluetoothSearchHelper();
        connectionFlow.attach(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_getting_started, menu);

        ConstraintLayout optionsMenuLayout = (ConstraintLayout)menu.findItem(R.id.menu_getting_started_status).getActionView();
        // If the item has no action view, statusTextView stays unset and the text is not shown.
        if(optionsMenuLayout != null) {
            statusTextView = (TextView)optionsMenuLayout.findViewById(R.id.getting_started_scan_text);
            statusTextView.setText(statusText);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        BDApplication.getInstance().setActive(false);
        connectionFlow.unregisterReceivers();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Must equal the request code used in onSettingsRequested; results for any other request
        // are ignored.
        if(requestCode != 8712)
        {
            return;
        }

        // If the permission was granted, start scanning
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            connectionFlow.startScan();
        } else {
            // Records the refusal by storing false under the permission-granted preference key.
            BDApplication.setIntSetting(R.string.pref_location_permission_granted_key, false);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        BDApplication.getInstance().setActive(true);
    }


    // Requests the location permissions needed for scanning
    @Override
    public void onSettingsRequested() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 8712);
    }

    public void setStatusText(String s) {
        statusText = s;
        // Invalidating the menu makes onCreateOptionsMenu run again, and that rebuild is what
        // writes the new text into the view.
        this.invalidateOptionsMenu();

    }
}
