/*
 * Modal progress screen shown during a vehicle connection. It closes on a VehicleManager success
 * callback or on a local "dismiss dialog" broadcast, and it ignores back presses and touches
 * outside the window. Its cancel button does not close it; it only broadcasts "CANCEL_BT" for
 * another receiver to act on. On destruction it removes both hooks and, the first time after
 * start-up, broadcasts "show-tips" once.
 */
package com.sybedor.miravik.activities;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.vehicle.ResultListener;
import com.sybedor.miravik.vehicle.VehicleManager;
import com.sybedor.miravik.vehicle.VehicleSettings;

public class ConnectingActivity extends Activity implements ResultListener {
    /**
     * Set true in onStart and false in onDestroy.
     */
    static boolean active = false;
	/**
	 * Intent action that other code broadcasts locally to close this screen.
	 */
	public static String dismissAction = "dismiss dialog";
	private BroadcastReceiver cancelReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            LvmLogger.debugTrace("Received cancel connect broadcast");
            ConnectingActivity.this.finish();
		}
	};
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        LvmLogger.debugTrace("Connecting Activity Created ");

        // Paired with removeListener in onDestroy, so the manager never calls back into a
        // destroyed activity.
        VehicleManager.getOrCreateInstance().addListener(this);


        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_connecting_progress_bar);

        // LocalBroadcastManager keeps one instance per application context, so unregistering
        // through this in onDestroy reaches the same manager.
        LocalBroadcastManager.getInstance(BDApplication.getAppContext()).registerReceiver(cancelReceiver, new IntentFilter(dismissAction));
        /* have a button with id attribute of BT_cancel_button
         * to allow BT connect to be cancelled
         */
        Button b = (Button)findViewById(R.id.BT_cancel_button);
        // Sends a request only; the screen stays up until a dismiss broadcast or onSuccess
        // arrives.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send messege to cancel
                LocalBroadcastManager.getInstance(ConnectingActivity.this).sendBroadcast(new Intent("CANCEL_BT"));
            }
        });
    }

    @Override
    public void onSuccess() {

        this.finish();
    }


    /**
     * A failure leaves the screen open, waiting for a dismiss broadcast.
     */
    @Override
    public void onFailure() {

    }

    @Override
    public void onBackPressed() {
        // Do nothing, back presses are ignored here
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
        VehicleManager.getOrCreateInstance().removeListener(this);

        // The just-started flag is cleared right after the broadcast, so tips are requested only
        // once per start.
        if(VehicleSettings.getInstance().isJustStarted()) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("show-tips"));
            VehicleSettings.getInstance().setJustStarted(false);
        }
        active = false;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
    }

    /**
     * This prevents the system from destroying the activity when touched outside.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming ACTION_OUTSIDE keeps an outside touch from reaching the default handling.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction())
            return true;  // do not let the event reach the framework
        return super.onTouchEvent(event);
    }
}
