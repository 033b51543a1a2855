/*
 * Base activity that adds a headless vehicle-info download fragment and receives its callbacks.
 * Updates and completion are only logged. A failure can queue a notice dialog saying the lookup
 * failed, shown through DialogQueue on this activity's fragment manager.
 */
package com.sybedor.miravik.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.sybedor.miravik.R;
import com.sybedor.miravik.activities.scan.DialogQueue;
import com.sybedor.miravik.activities.scan.NoticeDialogFragment;
import com.sybedor.miravik.fragments.VehicleInfoDownloadFragment;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.vehicle.VehicleInfoDownloadCallbackReceiver;
import com.sybedor.miravik.vehicle.VehicleSettings;

public class CommonFunctionBaseActivity extends AppCompatActivity implements VehicleInfoDownloadCallbackReceiver {
    @Override
    public void onInfoUpdated() {
        LvmLogger.debugTrace("INFO UPDATED _ BASE ACTIVITY");
    }

    @Override
    public void onInfoFailed(VehicleInfoDownloadCallbackReceiver.VehicleInfoStatus status, String reason){
        LvmLogger.debugTrace("Info retreival failed: " + status);
        // The empty branch suppresses the notice when the status is FAILED_NON_NA and the model is
        // anything other than "Unknown" (ignoring case). Any other status, or an unknown model,
        // queues the notice.
        if(status.equals(VehicleInfoDownloadCallbackReceiver.VehicleInfoStatus.FAILED_NON_NA) && !VehicleSettings.getInstance().getModel().equalsIgnoreCase("Unknown")) {
        } else {
            DialogQueue.enqueue(NoticeDialogFragment.createMessage(getString(R.string.vin_lookup_failed), "OK"), null);
            DialogQueue.showPending(this.getSupportFragmentManager());
        }
    }

    @Override
    public void onInfoComplete(VehicleInfoDownloadCallbackReceiver.VehicleInfoStatus status) {
        LvmLogger.debugTrace("VehicleInfoComplete : " + status);
    }

    public void showVehicleInfoDownload() {
        // The fragment is added only when the model is not exactly "Unknown" and Wi-Fi is
        // connected. Otherwise this call does nothing.
        if(!VehicleSettings.getInstance().getModel().equals("Unknown")) {
            if(VehicleSettings.getInstance().isWifiConnected() == true) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment frg = new VehicleInfoDownloadFragment();
                Bundle bundle = new Bundle();
                // The model value is what the fragment receives under the PASSED_VIN key.
                bundle.putString("PASSED_VIN", VehicleSettings.getInstance().getModel());
                frg.setArguments(bundle);
                ((VehicleInfoDownloadFragment)frg).setCallbackReceiver(this);
                ft.add(frg, "DownloadFragment");
                // Allowing state loss lets the add go through even after the activity has saved
                // its state, instead of throwing.
                ft.commitAllowingStateLoss();
            }
        }
    }

}
