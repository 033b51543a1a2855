/*
 * Dialog-styled screen for an unrecognised vehicle, offering choices built from the last connected
 * vehicle stored in VehicleSettings. When a last year above zero is stored, it offers reloading
 * that vehicle, creating a custom one, or clearing vehicle info. Otherwise it offers opening
 * VehicleInfoActivity or cancelling. Every button finishes the activity, and none changes the
 * RESULT_CANCELED set at start.
 */
package com.sybedor.miravik.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.activities.scan.VehicleInfoActivity;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.vehicle.VehicleManager;
import com.sybedor.miravik.vehicle.VehicleSettings;

public class UnknownVehicleActivity extends Activity {
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_dialog);
        /* The result defaults to the cancelation option, in case the user just backs out.
         */
        setResult(Activity.RESULT_CANCELED);

        TextView title = (TextView)findViewById(R.id.tips_title);
        TextView content = (TextView)findViewById(R.id.tips_content);
        Button okButton = (Button)findViewById(R.id.dialog_button_0);
        ImageView icon0 =(ImageView)findViewById(R.id.dialog_ic_0);
        // Views whose visibility is not set below keep the layout's default. In the unknown
        // branch, the third button and its icon are left untouched.
        Button noButton = (Button)findViewById(R.id.dialog_button_1);
        ImageView icon1 =(ImageView)findViewById(R.id.dialog_ic_1);
        Button cancelButton = (Button)findViewById(R.id.dialog_button_2);
        ImageView icon2 =(ImageView)findViewById(R.id.dialog_ic_2);
        String model = "";
        // A positive year is the only test for a stored last vehicle; make, model and VIN are not
        // checked here.
        if(VehicleSettings.getInstance().getLastConnectVehicleYear() > 0)
        {
            if(!VehicleSettings.getInstance().getLastConnectVehicleModel().isEmpty())
            {
                // The model gets a leading space so it can follow the make directly in the format
                // string. For example, "X1" becomes " X1", while an empty model adds nothing.
                model = " " + VehicleSettings.getInstance().getLastConnectVehicleModel();
            }
            title.setText(getString(R.string.dialog_these_are_your_last_vehicle_options));
            // The year is passed as a string, while the make and model are used as stored.
            content.setText(String.format(getResources().getString(R.string.dialog_desc_last_unknown_vehicle_notice), Integer.toString(VehicleSettings.getInstance().getLastConnectVehicleYear()), VehicleSettings.getInstance().getLastConnectVehicleMake(), model));
            okButton.setText(R.string.dialog_reload_last);

            okButton.setVisibility(View.VISIBLE);
            icon0.setVisibility(View.VISIBLE);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LvmLogger.debugTrace("Using last known vehicle settings");
                    // A stored VIN takes precedence. Without one, the custom vehicle is rebuilt
                    // from year and make only, and the model is not used.
                    if(!VehicleSettings.getInstance().getLastConnectVehicleVin().isEmpty()) {
                        VehicleManager.getOrCreateInstance().applyVinString(VehicleSettings.getInstance().getLastConnectVehicleVin());
                    } else {
                        VehicleManager.getOrCreateInstance().setCustomVehicle(VehicleSettings.getInstance().getLastConnectVehicleYear(), VehicleSettings.getInstance().getLastConnectVehicleMake());
                    }
                    finish();
                }
            });

            noButton.setText(R.string.dialog_create_custom);
            noButton.setVisibility(View.VISIBLE);
            icon1.setVisibility(View.VISIBLE);

            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Create custom opens the same VehicleInfoActivity as the edit button in the
                    // unknown branch.
                    startActivity(new Intent(BDApplication.getAppContext(), VehicleInfoActivity.class));
                    finish();
                }
            });

            cancelButton.setText(R.string.dialog_cancel_clear);
            cancelButton.setVisibility(View.VISIBLE);
            icon2.setVisibility(View.VISIBLE);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LvmLogger.debugTrace("Cancel Pressed - Clear");
                    // Clears the vehicle info through VehicleManager and then closes without
                    // choosing a vehicle.
                    VehicleManager.getOrCreateInstance().clearVehicleInfo();
                    finish();
                }
            });
        } else {
            title.setText(R.string.dont_recognize_vehicle);
            content.setText(R.string.desc_unknown_vehicle_notice);
            okButton.setText(R.string.open_vehicle_info);

            okButton.setVisibility(View.VISIBLE);
            icon0.setVisibility(View.VISIBLE);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LvmLogger.debugTrace("Edit Vehicle");
                    startActivity(new Intent(BDApplication.getAppContext(), VehicleInfoActivity.class));
                    finish();
                }
            });

            noButton.setText(R.string.dialog_cancel);
            noButton.setVisibility(View.VISIBLE);
            icon1.setVisibility(View.VISIBLE);

            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes without touching any vehicle data, leaving the result as
                    // RESULT_CANCELED.
                    finish();
                }
            });

        }
    }

}
