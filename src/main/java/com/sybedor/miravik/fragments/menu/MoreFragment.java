/*
 * Menu tab of six rows. bindViews makes this fragment each row's click listener, and onClick maps
 * the clicked row id to an activity, logs the press through VehicleQueryBuilder and starts it. The
 * firmware-update row instead asks for confirmation while a log with loaded pids is running, and
 * onConfirmAction launches that activity for the row's id. The toolbar offers a Bluetooth connect
 * item that is enabled only without a live connection. The tab locks the activity to portrait when
 * it becomes visible.
 */
package com.sybedor.miravik.fragments.menu;

import connection.ConnectionManager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.BDFragment;
import com.sybedor.miravik.R;
import com.sybedor.miravik.activities.more.GetStartedActivity;
import com.sybedor.miravik.activities.more.OrderSensorActivity;
import com.sybedor.miravik.activities.more.RateAndReviewActivity;
import com.sybedor.miravik.activities.more.SettingsActivity;
import com.sybedor.miravik.activities.more.SupportActivity;
import com.sybedor.miravik.activities.more.UpdateFWActivity;
import com.sybedor.miravik.utils.VehicleQueryBuilder;
import com.sybedor.miravik.utils.LvmLogger;

import app.logging.LiveDataLogger;

public class MoreFragment extends BDFragment implements View.OnClickListener {
    final String tag = "MoreFragment";

    ConstraintLayout getStartedItem;
    ConstraintLayout orderSensorItem;
    ConstraintLayout supportItem;
    ConstraintLayout rateReviewItem;
    ConstraintLayout updateFwItem;
    ConstraintLayout settingsItem;

    View rootView;

    /**
     * Every row id must exist in the more_frame layout, since each lookup result is used without a
     * null check.
     */
    private void bindViews(View view)
    {
        this.getStartedItem = view.findViewById(R.id.get_started_item);
        this.orderSensorItem = view.findViewById(R.id.order_sensor_item);
        this.settingsItem = view.findViewById(R.id.settings_item);
        this.updateFwItem = view.findViewById(R.id.update_fw_item);
        this.supportItem = view.findViewById(R.id.support_item);
        this.rateReviewItem = view.findViewById(R.id.rate_review_item);

        this.getStartedItem.setOnClickListener(this);
        this.orderSensorItem.setOnClickListener(this);
        this.settingsItem.setOnClickListener(this);
        this.updateFwItem.setOnClickListener(this);
        this.supportItem.setOnClickListener(this);
        this.rateReviewItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Stays null for the confirm case and unknown ids, which skips the launch below.
        Class<?> targetActivity = null;
        switch (view.getId())
        {
            case R.id.get_started_item:
                targetActivity = GetStartedActivity.class;
                break;
            case R.id.order_sensor_item:
                targetActivity = OrderSensorActivity.class;
                break;
            case R.id.update_fw_item:
                // Example: with 3 pids loaded and logging on, the confirm dialog appears and the
                // break leaves the switch with no target; with no pids or no log running,
                // UpdateFWActivity starts at once.
                if(LiveDataLogger.getInstance().getPids().size()>0)
                {
                    if(LiveDataLogger.getInstance().isLogging())
                    {
                        this.showConfirmDialog(view);
                        break;
                    }
                }
                targetActivity = UpdateFWActivity.class;
                break;
            case R.id.settings_item:
                targetActivity = SettingsActivity.class;
                break;
            case R.id.support_item:
                targetActivity = SupportActivity.class;
                break;
            case R.id.rate_review_item:
                targetActivity = RateAndReviewActivity.class;
                break;
            default:
                LvmLogger.logError("No navigation corresponds to choice");
                break;
        }

        // The target's class name is logged as the button press before the activity starts.
        if(targetActivity!=null)
        {
            Intent intent = new Intent(this.getActivity(), targetActivity);
            VehicleQueryBuilder.logButtonPress(targetActivity.getName());
            startActivity(intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps repeated calls from stacking the inflated icons.
        menu.clear();

        inflater.inflate(R.menu.toolbar_icons_health, menu);

        // The first item is enabled when no ConnectionManager exists or its connection is not
        // alive, and disabled while one is alive.
        if(ConnectionManager.getInstance()==null || !ConnectionManager.getInstance().isConnectionAlive()) {
            menu.getItem(0).setEnabled(true);
        }
        else {
            menu.getItem(0).setEnabled(false);
        }

        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = super.inflateView(R.menu.toolbar_icons_health, R.layout.more_frame, inflater, container, savedInstanceState);
        this.bindViews(rootView);

        this.rootView = rootView;

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LvmLogger.debugTrace("Options menu clicked " + item.getItemId());

        switch (item.getItemId()) {
            // Starts Bluetooth through the application's controller; other items fall through to
            // the superclass.
            case R.id.connect_bluetooth:
                LvmLogger.debugTrace("Connect");
                BDApplication.getBluetoothController().startBluetooth();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only the becoming-visible call changes orientation, forcing portrait; hiding leaves it
     * unchanged.
     */
    @Override
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);

        if(visible)
        {
            Activity parentActivity = getActivity();
            if(parentActivity!=null)
            {
                parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Handles the update_fw_item id, the row that shows the confirm dialog, by logging and
     * starting UpdateFWActivity as onClick does; other ids are ignored.
     */
    @Override
    protected void onConfirmAction(int actionId)
    {
        switch (actionId)
        {
            case R.id.update_fw_item:
                Intent intent = new Intent(this.getActivity(), UpdateFWActivity.class);
                VehicleQueryBuilder.logButtonPress(UpdateFWActivity.class.getName());
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
