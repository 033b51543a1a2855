/*
 * Serves as a base activity that builds a custom action bar and options menu. It keeps the screen
 * awake according to Bluetooth broadcasts, tracks the vehicle PIDs a screen observes, and shows or
 * hides one shared spinner dialog. onCreateOptionsMenu installs the action bar view, inflates the
 * menu from layoutResId and registers btStateReceiver. That receiver's broadcasts pass through
 * onBtEvent to handleBtState, which then calls setKeepScreenOn or updateScreenOn.
 * addPidWithCallback and the two remove methods keep pendingPids in step with the observers
 * registered on VehicleManager. The static progressDialog is shared by every instance; showSpinner
 * replaces it and dismissProgressDialog runs on resume and on stop.
 */
package com.sybedor.miravik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sybedor.miravik.activities.CommonFunctionBaseActivity;
import com.sybedor.miravik.activities.scan.DialogQueue;
import com.sybedor.miravik.activities.scan.NoticeDialogFragment;
import com.sybedor.miravik.dialog.SpinnerModal;
import com.sybedor.miravik.utils.AnalyticsReporter;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.vehicle.BDPid;
import com.sybedor.miravik.vehicle.VehicleManager;
import com.sybedor.miravik.vehicle.VehicleSettings;

import connection.ConnectionManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.share.ReportShareIntents;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public abstract class ActivityWithMenu extends CommonFunctionBaseActivity implements Observer, NoticeDialogFragment.NoticeDialogListener {

    /**
     * Recreated on every onCreateOptionsMenu call, so it stays null until the menu is first built.
     */
    protected AnalyticsReporter activityHelper;
    private Menu menu;
    /**
     * Menu resource inflated by onCreateOptionsMenu; a new value from setLayoutResId takes effect
     * only the next time the menu is built.
     */
    private int layoutResId = R.menu.menu;
    private boolean readyFlag;
    /**
     * Stays null when there is no support action bar, which makes updateTitle do nothing.
     */
    private View actionBarView;
    /**
     * Static, so one spinner reference is shared by all instances; showSpinner overwrites it, and
     * a dismiss from any activity acts on the latest one.
     */
    protected static SpinnerModal progressDialog;
    /**
     * Ids of the PIDs this activity observes; null until the first successful add, and set back to
     * null by removeAllPids.
     */
    ArrayList pendingPids;
    /**
     * Receives the local BT_EVENT broadcasts registered in onCreateOptionsMenu and hands each
     * intent to handleBtState through onBtEvent.
     */
    private BroadcastReceiver btStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ActivityWithMenu.onBtEvent(ActivityWithMenu.this, intent);
        }
    };

    /**
     * The screen is kept on only while the connection is alive and the user setting asks for it; a
     * dead connection clears the flag whatever the setting says.
     */
    private void updateScreenOn() {
        boolean connectionIsAlive = ConnectionManager.getInstance().isConnectionAlive();

        if (connectionIsAlive) {
            boolean keepScreenOn = VehicleSettings.getInstance().isKeepScreenOn();
            setKeepScreenOn(keepScreenOn);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Codes not listed fall through the switch and leave the flag as it was. An intent without the
     * BT_STATE extra reads as 0 and turns the flag off.
     */
    private void handleBtState(Intent intent) {
        // app-defined Bluetooth connection states
        switch (intent.getIntExtra("BT_STATE", 0)) {
            // Code 3 defers to updateScreenOn, so the result depends on the live connection and
            // the setting rather than on a fixed value.
            case 3:
                updateScreenOn();
                break;

            case 2:
                setKeepScreenOn(true);
                break;

            case 6:
                setKeepScreenOn(false);
                break;

            case 0:
                setKeepScreenOn(false);
                break;
        }
    }

    /**
     * Changes FLAG_KEEP_SCREEN_ON on this activity's own window only.
     */
    private void setKeepScreenOn(boolean isOn) {
        if (isOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Static bridge the anonymous receiver uses to reach the private handleBtState of the given
     * activity.
     */
    static void onBtEvent(ActivityWithMenu a, Intent i) {
        a.handleBtState(i);
    }

    protected void addPid(String pid) {
        addPidWithCallback(pid, BDPid.PidCallback.PID_UPDATED_DATA);
    }

    /**
     * Registers an observer only for a PID that VehicleManager reports as supported and that is
     * not already pending. Adding the same id twice, or an unsupported id, does nothing. Example:
     * two addPid calls with one id leave getPidCount at 1 and one observer.
     */
    protected void addPidWithCallback(String pid, BDPid.PidCallback callback) {
        if (pendingPids == null) {
            pendingPids = new ArrayList();
        }
        BDPid pidObj = VehicleManager.getOrCreateInstance().getPidById(pid);
        if (pidObj.isSupported() && !pendingPids.contains(pid)) {
            LvmLogger.debugTrace("REMOVE: adding: " + pid);
            pendingPids.add(pid);
            VehicleManager.addNamedObserverWithCallback(this, pid, callback);
        }
    }

    public Intent resolveIntent(Intent record, String pdfPath) {
        return ReportShareIntents.INSTANCE.createChooserWithStreams(this, record, pdfPath);
    }

    public Intent resolveIntentFor(int type, String data) {
        return ReportShareIntents.INSTANCE.createShareIntent(getBaseContext(), type, data);
    }

    /**
     * Both dialog buttons do the same thing: show the next dialog waiting in DialogQueue.
     */
    @Override
    public void onNegativeClick(DialogFragment dialog) {
        DialogQueue.showPending(getSupportFragmentManager());
    }

    /**
     * isProgressShowing is checked on the calling thread, and only the dismissal is posted to the
     * UI thread. dismissAllowingStateLoss lets it run from onStop after state has been saved.
     */
    protected void dismissProgressDialog() {
        LvmLogger.debugTrace("Dismiss Progress Dialog Called");
        if (isProgressShowing()) {
            LvmLogger.debugTrace("Progress Dialog Showing - Dismissing");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismissAllowingStateLoss();
                }
            });
        }
    }

    @Override
    public void onPositiveClick(DialogFragment dialog) {
        DialogQueue.showPending(getSupportFragmentManager());
    }

    public abstract String getTitleText();

    public Menu getMenu() {
        return this.menu;
    }

    public int getLayoutResId() {
        return layoutResId;
    }

    protected int getPidCount() {
        if (pendingPids != null) {
            return pendingPids.size();
        }
        return 0;
    }

    public boolean isReady() {
        return readyFlag;
    }

    /**
     * False when no spinner was ever shown, when it is not added to a fragment manager, or when it
     * is hidden.
     */
    protected boolean isProgressShowing() {
        return progressDialog != null && progressDialog.isAdded() && !progressDialog.isHidden();
    }

    @Override
    public void onItemClick2(DialogFragment dialog, int which) {

    }

    /**
     * The base version only logs an error, so a subclass that needs observer notifications must
     * override it.
     */
    @Override
    public void update(Observable o, Object arg) {
        LvmLogger.logError("You shouldnt be using this update method, overwrite it if you wantz");
    }

    /**
     * Locks the activity to its current orientation by turning the display rotation into a fixed
     * orientation. Rotation and configuration disagree (0 or 180 yet landscape, or 90 or 270 yet
     * portrait) only on a device whose natural orientation is landscape, so there the rotation
     * index shifts by one. Example: a landscape-natural tablet at ROTATION_0 reports landscape, so
     * 0 becomes 1 and SCREEN_ORIENTATION_LANDSCAPE is requested.
     */
    public void updateOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int orientation = getResources().getConfiguration().orientation;

        int requestedOrientation = rotation;
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                orientation == Configuration.ORIENTATION_LANDSCAPE) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                        orientation == Configuration.ORIENTATION_PORTRAIT)) {
            // The modulo wraps ROTATION_270 (3) round to 0, so the value always lands on one of
            // the four cases below.
            requestedOrientation = (requestedOrientation + 1) % 4;
        }

        switch (requestedOrientation) {
            case Surface.ROTATION_0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Surface.ROTATION_90:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_270:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
        }

    }

    /**
     * Runs again on each invalidateOptionsMenu, so each step here must stand repeating: the custom
     * view is reinflated, the title reapplied and the receiver re-registered.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        activityHelper = new AnalyticsReporter();
        LvmLogger.debugTrace(getClass().getSimpleName());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBarView = getLayoutInflater().inflate(R.layout.idiot_proof_action_bar, null);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(actionBarView);
            // updateTitle reads actionBarView, so it has to come after the assignment above.
            updateTitle();
        }

        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_blue_driver_logo));
            actionBar.setIcon(R.color.SlateGrey02);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back_light);
            actionBar.setSubtitle(null);
        }
        // Inflates whatever getLayoutResId returns, so subclasses can override that getter or call
        // setLayoutResId before the menu is built.
        getMenuInflater().inflate(getLayoutResId(), menu);

        this.menu = menu;

        // The receiver is registered here rather than in onCreate, so Bluetooth state only reaches
        // the activity once the options menu has been built. The menu is built again on each
        // invalidateOptionsMenu, so the earlier registration is dropped first.
        LocalBroadcastManager.getInstance(BDApplication.getAppContext()).unregisterReceiver(btStateReceiver);
        LocalBroadcastManager.getInstance(BDApplication.getAppContext()).registerReceiver((btStateReceiver),
            new IntentFilter("BT_EVENT")
        );

        return true;
    }

    @Override
    protected void onDestroy() {
        // LocalBroadcastManager.getInstance keeps one manager per application, so the activity
        // context here reaches the same manager the receiver was registered with.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(btStateReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow enabled in onCreateOptionsMenu behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        LvmLogger.debugTrace(getClass().getSimpleName());
        super.onPause();
    }

    @Override
    protected void onRestart() {
        LvmLogger.debugTrace(getClass().getSimpleName());
        super.onRestart();
    }

    @Override
    protected void onResume() {
        LvmLogger.debugTrace(getClass().getSimpleName());
        super.onResume();
        // Uses the framework action bar, not the support action bar set up in onCreateOptionsMenu.
        if (getActionBar() != null) {
            getActionBar().setSubtitle("");
        }
        // A spinner still showing from before the pause, or from another activity, is dismissed as
        // this screen returns.
        dismissProgressDialog();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    protected void onStart() {
        LvmLogger.debugTrace(getClass().getSimpleName());
        super.onStart();
        // Sets the screen flag from the current connection state each time the activity becomes
        // visible, without waiting for a BT_EVENT broadcast.
        updateScreenOn();
    }

    @Override
    public void onStop() {
        // Dismissing here as well keeps a spinner from staying up while the activity is stopped.
        dismissProgressDialog();
        super.onStop();
    }

    /**
     * Unregisters every pending PID, walking the list from its end, and returns the removed ids in
     * that reverse order. Returns null, not an empty list, when nothing was added. Example:
     * pending [a, b, c] yields [c, b, a], and getPidCount then reports 0.
     */
    protected ArrayList removeAllPids() {

        if (pendingPids == null) {
            return null;
        }

        ArrayList removedPids = new ArrayList();

        LvmLogger.debugTrace("REMOVE: Removing ALL");
        for (int i = pendingPids.size() - 1; i >= 0; i--) {
            LvmLogger.debugTrace("REMOVE: Removing2: " + ((String) pendingPids.get(i)));
            VehicleManager.removeObserverByName(this, (String) pendingPids.get(i));
            removedPids.add(pendingPids.get(i));
        }

        pendingPids.clear();
        // Nulling the list lets the next addPid start a fresh one.
        pendingPids = null;

        return removedPids;
    }

    /**
     * Only the first matching id is unregistered and removed; an id that is not pending, or a null
     * list, is ignored.
     */
    protected void removePid(String pidId) {
        if (pendingPids != null) {
            for (String s: (ArrayList<String>) pendingPids) {
                if (s.equals(pidId)) {
                    LvmLogger.debugTrace("REMOVE: Removing: " + pidId);
                    VehicleManager.removeObserverByName(this, pidId);
                    pendingPids.remove(s);
                    // Returning right after the remove ends the for-each before its iterator
                    // advances again, which would otherwise throw ConcurrentModificationException.
                    return;
                }
            }
        }
    }

    public void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    /**
     * Each call creates a new spinner and replaces the static reference, so dismissProgressDialog
     * can no longer reach an earlier one. commitAllowingStateLoss lets it be added even after
     * state has been saved.
     */
    protected void showSpinner(String message) {
        progressDialog = new SpinnerModal();
        Bundle args = new Bundle();
        args.putString(SpinnerModal.TITLE_EXTRA_KEY, message);
        progressDialog.setArguments(args);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(progressDialog, SpinnerModal.SPINNER_TAG);
        ft.commitAllowingStateLoss();
    }

    /**
     * Does nothing until onCreateOptionsMenu has built the custom view; call it again whenever
     * getTitleText would return new text.
     */
    public void updateTitle() {
        if (actionBarView != null) {
            TextView text = (TextView) actionBarView.findViewById(R.id.title_text);
            text.setText(getTitleText());
        }
    }
}
