/*
 * Drives the sensor setup screen of GettingStartedActivity. attach must be called first: it looks
 * up the views, wires the buttons and registers one receiver for system discovery broadcasts and
 * in-app "BT_EVENT" broadcasts. Discovered devices whose names contain a sensor token are handed
 * to the application's Bluetooth controller. Integer states in the "BT_STATE" extra switch the
 * screen between the searching, connected and not-connected panels. Each switch fades out all
 * managed views and fades in the target ones together. A timer restarted on each search shows the
 * not-connected panel if no connection is alive when it fires.
 */
package bluetooth.setup;

import android.Manifest;
import android.animation.AnimatorSet;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import connection.ConnectionManager;
import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.activities.GettingStartedActivity;
import com.sybedor.miravik.utils.FadeAnimator;
import com.sybedor.miravik.utils.LocationDialog;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.SupportEmailHelper;
import com.sybedor.miravik.utils.Utils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothSearchHelper {

    /**
     * Delay before the search timeout fires: 50000 ms, i.e. 50 seconds.
     */
    private long scanTimeoutMillis = 50000;

    GettingStartedActivity activity;
    Button startButton;
    Button stopButton;
    View idleView;
    View connectingView;
    View connectedView;
    View searchingView;

    Button retryButton;
    Button cancelButton;

    Button cancelScanButton;

    View connectedIndicator;

    Button finishButton;
    /**
     * Replaced by scheduleScanTimeout before each use, because a cancelled Timer throws
     * IllegalStateException on schedule.
     */
    Timer scanTimer = new Timer();

    TextView statusText;

    View notConnectedView;
    Button connectFailedButton;
    Button permissionButton;
    Button helpButton;
    Button closeButton;


    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper, and posted
     * tasks run there.
     */
    Handler handler = new Handler();
    /**
     * Posted by startScanning and removed by stopDiscovery; it does nothing when scan permission
     * is missing.
     */
    Runnable startDiscoveryTask = new Runnable() {
        @Override
        public void run() {

            LvmLogger.debugTrace("Starting Discovery");


            if (Utils.hasNoBluetoothScanPermission(activity))
                return;

            getBluetoothAdapter().startDiscovery();
        }
    };


    private void bindFailureListeners() {

        connectFailedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SupportEmailHelper.sendLogEmail(activity,"Unable to connect to sensor.");
            }
        });

        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SupportEmailHelper.openChat(activity);
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SupportEmailHelper.dialSupport(activity);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    private void findFailureViews() {
        notConnectedView = findView(R.id.notConnected);
        connectFailedButton = (Button) findView(R.id.connectionTroubleshooting);
        permissionButton = (Button)findView(R.id.NoAccessIssue);
        helpButton = (Button) findView(R.id.gettingStartedHelpStep1);
        closeButton = (Button) findView(R.id.notConnectedFinish);
    }

    private View findView(int resId) {
        return activity.findViewById(resId);
    }

    /**
     * Returns a new list of fade-out animators for all six panels; each show method appends its
     * fade-ins so a single AnimatorSet plays everything together.
     */
    private ArrayList getAnimatableViews() {
        ArrayList animatorArray = new ArrayList();
        animatorArray.add(FadeAnimator.fadeOut(idleView));
        animatorArray.add(FadeAnimator.fadeOut(connectingView));
        animatorArray.add(FadeAnimator.fadeOut(connectedView));
        animatorArray.add(FadeAnimator.fadeOut(searchingView));
        animatorArray.add(FadeAnimator.fadeOut(notConnectedView));
        animatorArray.add(FadeAnimator.fadeOut(connectedIndicator));
        return animatorArray;
    }

    private static BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Discovery and the timeout stop before the panel changes, so the timer cannot fire again
     * afterwards.
     */
    private void onDisconnected() {
        stopDiscovery();
        showNotConnectedView();
    }

    /**
     * The extra defaults to 0 when absent, which matches no branch. State 2 calls showSearching,
     * which restarts the timeout.
     */
    private void handleStateChange(Intent intent) {
        int state = intent.getIntExtra("BT_STATE", 0);

        if (state == 5) {
            showConnectedView();
        }

        if (state == 3) {
            setStatus("Initializing...");
        }
        if (state == 2) {
            showSearching();
            setStatus("Connecting...");
        }
        if (state == 7) {
            setStatus("Searching for Sensors");
        }
    }

    /**
     * One receiver serves device-found, discovery-finished and local "BT_EVENT" broadcasts. Every
     * action other than ACTION_FOUND is read for "BT_STATE", so a discovery-finished broadcast
     * yields 0 and changes nothing. Everything is ignored without connect permission.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Utils.hasNoBluetoothConnectPermission(activity))
                return;

            if (action.equals(BluetoothDevice.ACTION_FOUND)) {

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);


                // Both branches call addDevice for a named sensor; the bond state only decides
                // whether the status first reads "Attempting Pairing".
                if (device.getBondState() != BluetoothDevice.BOND_BONDED && device.getName() != null && isSensorName(device)) {
                    setStatus("Attempting Pairing");
                    addDevice(device);
                } else {
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED && device.getName() != null && isSensorName(device)) {
                        addDevice(device);
                    }
                }
            } else {

                // For state 2, showSearching runs both inside handleStateChange and below,
                // rescheduling the timeout twice. State 6 stops discovery and shows the
                // not-connected panel.
                int state = intent.getIntExtra("BT_STATE", 0);
                handleStateChange(intent);

                if (state == 6) {
                    onDisconnected();
                } else if (state == 2)
                    showSearching();

            }
        }
    };

    /**
     * Case-insensitive substring match under Locale.US; e.g. "MyVHC-01" matches via "vhc".
     * getName() is read again here, so callers must first check that it is non-null.
     */
    private boolean isSensorName(BluetoothDevice device) {

        if (Utils.hasNoBluetoothConnectPermission(activity))
            return false;

        return ((device.getName().toLowerCase(Locale.US).contains("bluedriv")) || device.getName().toLowerCase(Locale.US).contains("vhc") || device.getName().toLowerCase(Locale.US).contains("miravik"));
    }

    private void setStatus(String status) {
        statusText.setText(status);
    }

    /**
     * Cancels any running discovery and pending start, then posts the start with zero delay so it
     * runs on the handler's thread after the current message.
     */
    private void startScanning() {
        stopDiscovery();
        handler.postDelayed(startDiscoveryTask, 0);
    }

    public void startScan() {
        checkPermissionAndScan();
    }

    /**
     * Only coarse location is checked here: without it the location dialog appears and no scan
     * starts. Scan permission is checked again when the task runs.
     */
    private void checkPermissionAndScan() {

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LocationDialog.show(activity);
        } else {
            startScanning();
        }
    }

    // Shows the not-connected view if no sensor has connected once the timeout runs out.
    private void scheduleScanTimeout() {
        // Dropping the old timer discards any pending timeout, so only the latest search can end
        // in the not-connected panel.
        scanTimer.cancel();
        scanTimer.purge();

        scanTimer = new Timer();

        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                // Runs on the timer's background thread; view changes are posted to the UI thread
                // below.
                stopDiscovery();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If a connection came up during the 50-second wait, the panel is left as
                        // it is.
                        if (!ConnectionManager.getInstance().isConnectionAlive()) {
                            showNotConnectedView();
                        }
                    }
                });
            }
        }, scanTimeoutMillis);
    }

    /**
     * With scan permission missing, nothing is stopped, the timeout timer included.
     */
    private void stopDiscovery() {

        if (Utils.hasNoBluetoothScanPermission(activity))
            return;

        scanTimer.cancel();
        scanTimer.purge();

        LvmLogger.debugTrace("Stopping scanning");

        if (getBluetoothAdapter().isDiscovering()) {
            LvmLogger.debugTrace("Was discovering - cancelling discovery");
            getBluetoothAdapter().cancelDiscovery();
        }

        // Removes a start task still queued, so a scan posted by startScanning cannot begin after
        // this stop.
        handler.removeCallbacks(startDiscoveryTask);

    }

    private void showPairingViews() {
        AnimatorSet animatorSet = new AnimatorSet();

        ArrayList animatorArray = getAnimatableViews();

        animatorArray.add(FadeAnimator.fadeIn(connectingView));
        animatorArray.add(FadeAnimator.fadeIn(connectedView));

        animatorSet.playTogether(animatorArray);
        animatorSet.start();
    }

    private void showNotConnectedView() {
        AnimatorSet animatorSet = new AnimatorSet();

        ArrayList animatorArray = getAnimatableViews();

        animatorArray.add(FadeAnimator.fadeIn(notConnectedView));

        animatorSet.playTogether(animatorArray);
        animatorSet.start();
        activity.setStatusText("Not Connected");
    }

    private void showSearching() {
        scheduleScanTimeout();

        setStatus("Searching for Sensor");

        AnimatorSet animatorSet = new AnimatorSet();
        ArrayList animatorArray = getAnimatableViews();

        animatorArray.add(FadeAnimator.fadeIn(searchingView));

        animatorSet.playTogether(animatorArray);
        animatorSet.start();
    }

    private void showIdleView() {

        AnimatorSet animatorSet = new AnimatorSet();

        ArrayList animatorArray = getAnimatableViews();
        animatorArray.add(FadeAnimator.fadeIn(idleView));

        animatorSet.playTogether(animatorArray);
        animatorSet.start();
    }

    private void showConnectedView() {
        AnimatorSet animatorSet = new AnimatorSet();
        ArrayList animatorArray = getAnimatableViews();
        animatorArray.add(FadeAnimator.fadeIn(connectedIndicator));
        animatorSet.playTogether(animatorArray);
        animatorSet.start();
        activity.setStatusText("Connected");
        // Cancels the pending timeout so it cannot later replace the connected panel with the
        // not-connected one.
        scanTimer.cancel();
    }

    private void showConnectingView() {
        AnimatorSet animatorSet = new AnimatorSet();

        ArrayList animatorArray = getAnimatableViews();

        animatorArray.add(FadeAnimator.fadeIn(connectingView));
        animatorArray.add(FadeAnimator.fadeIn(connectedView));

        animatorSet.playTogether(animatorArray);
        animatorSet.start();
    }

    /**
     * Connecting is delegated to the application's Bluetooth controller using the device's
     * hardware address.
     */
    private void addDevice(BluetoothDevice device) {
        if (Utils.hasNoBluetoothConnectPermission(activity))
            return;

        if (device.getName() != null) {
            LvmLogger.debugTrace("Found: " + device.getName());
        }

        BDApplication.getBluetoothController().connectToAddress(device.getAddress(), false);
    }

    private void bindPrimaryListeners() {
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only swaps panels; no discovery starts from this button.
                showPairingViews();
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopDiscovery();
                activity.finish();
            }
        });
    }

    private void findPrimaryViews() {
        idleView = findView(R.id.gettingStartedIdle);

        startButton = (Button) findView(R.id.startConnecting);
        stopButton = (Button) findView(R.id.stopConnecting);
    }

    private void bindCancelListener() {
        cancelScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends "CANCEL_BT" in-app, returns to the connecting panels and cancels the
                // timeout; stopDiscovery is not called here.
                LocalBroadcastManager.getInstance(BDApplication.getAppContext()).sendBroadcast(new Intent("CANCEL_BT"));
                showConnectingView();
                scanTimer.cancel();
            }
        });
    }

    private void findStatusViews() {
        searchingView = findView(R.id.searchingConnection);
        statusText = (TextView) findView(R.id.connectingStatusGetting);
        cancelScanButton = (Button) findView(R.id.cancelSearching);
    }

    private void bindFinishListener() {
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopDiscovery();
                activity.finish();
            }
        });
    }

    private void findConnectedViews() {
        connectedIndicator = findView(R.id.gettingStartedConnected);
        finishButton = (Button) findView(R.id.finishGettingStarted);
    }

    private void findDeviceViews() {
        connectingView = findView(R.id.connectedGetting);
        connectedView = findView(R.id.connectedInfo);
        retryButton = (Button) findView(R.id.gettingStartedReconnect);
        cancelButton = (Button) findView(R.id.ggettingStartedCancelConnect);
    }

    private void bindRetryListeners() {
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan starts only if location permission is granted, but showSearching runs
                // either way and starts the 50-second timeout.
                checkPermissionAndScan();
                showSearching();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIdleView();
            }
        });
    }

    /**
     * Must run before bindAllListeners, which dereferences the buttons assigned here.
     */
    private void findAllViews() {
        findPrimaryViews();
        findConnectedViews();
        findDeviceViews();
        findStatusViews();
        findFailureViews();
    }

    private void bindAllListeners() {
        bindPrimaryListeners();
        bindCancelListener();
        bindFinishListener();
        bindFailureListeners();
        bindRetryListeners();
    }


    public void unregisterReceivers() {
        stopDiscovery();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(bluetoothReceiver);
        // The same receiver was registered with both the local manager and the activity, so it is
        // removed from each.
        activity.unregisterReceiver(bluetoothReceiver);
    }

    private void registerReceivers() {
        activity.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        activity.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        LocalBroadcastManager.getInstance(BDApplication.getAppContext()).registerReceiver(bluetoothReceiver, new IntentFilter("BT_EVENT"));
    }

    /**
     * The activity must be set before any view lookup, and views must be found before listeners
     * are bound. Receivers are registered last, once the views they update exist.
     */
    public void attach(GettingStartedActivity activity) {
        this.activity = activity;
        findAllViews();
        bindAllListeners();
        registerReceivers();
    }
}
