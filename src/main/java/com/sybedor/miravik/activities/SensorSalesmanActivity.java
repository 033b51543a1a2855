/*
 * Full-screen prompt offering to order a sensor. It records in VehicleSettings that it has been
 * shown as soon as it is created. The don't-ask button returns RESULT_OK to the caller. The order
 * button opens OrderSensorActivity and finishes without setting a result, so the caller sees
 * RESULT_CANCELED, as it also does after a back press.
 */
package com.sybedor.miravik.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.activities.more.OrderSensorActivity;
import com.sybedor.miravik.vehicle.VehicleSettings;

public class SensorSalesmanActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_salesman);
        BDApplication.getInstance().setImmersiveMode(this);

        Button dontAskAgain = (Button)findViewById(R.id.salesman_dont_ask_button);
        Button okButton = (Button)findViewById(R.id.salesman_order_button);
        dontAskAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), OrderSensorActivity.class);
                startActivity(intent);
                // Finishing here means returning from the order screen skips this prompt.
                finish();
            }
        });
        // Marked as shown on creation, so leaving by any path, even without pressing a button,
        // counts.
        VehicleSettings.getInstance().setSalesmanShown(true);
    }


}
