/*
 * Owns the Bluetooth adapter and drives the connection flow through ConnectionManager, showing UI
 * through the most recently added BluetoothHost. startBluetooth checks the adapter and either asks
 * to enable Bluetooth or resets the attempt count and calls setupBluetooth. That method connects
 * to a single paired device, opens the device list, or routes the user through the location
 * prompts. Connection progress arrives as "BT_EVENT" local broadcasts, and handleStateChange maps
 * their BT_STATE integer to status text, screen-on, the connecting screen, retries and analytics.
 * The device name and address, the prompt flags and the host list are static, so they are shared
 * across instances.
 */
package com.sybedor.miravik;

import app.miravik.reports.AppContainer;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.connection.ConnectionBase;
import connection.ConnectionManager;
import app.bluetooth.logging.BluetoothConnectionLogger;
import app.lifecycle.ForegroundTracker;

import com.sybedor.miravik.activities.ConnectingActivity;
import com.sybedor.miravik.activities.GettingStartedActivity;
import com.sybedor.miravik.activities.UnknownVehicleActivity;
import com.sybedor.miravik.activities.scan.NoticeDialogFragment;
import com.sybedor.miravik.analytics.legacy.EndpointAnalytics;
import com.sybedor.miravik.bt.DeviceListActivity;
import com.sybedor.miravik.utils.AnalyticsTask;
import com.sybedor.miravik.utils.AppPreferences;
import com.sybedor.miravik.utils.CrashlyticsLogger;
import com.sybedor.miravik.utils.LocationDialog;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.vehicle.VehicleManager;
import com.sybedor.miravik.vehicle.VehicleSettings;

import java.util.ArrayList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BluetoothController {

  /**
   * True after the sensor was denied, e.g. because the device was unbound
   */
  public static boolean sensorDenied = false;

  /**
   * Stack of registered hosts in the order they were added; the last element is the top host, and
   * entries are cast to BluetoothHost on read.
   */
  private static ArrayList activities;
  private static String deviceName;
  /**
   * The last address passed to connectToAddress, reused by reconnectLastDevice; null until the
   * first connect.
   */
  private static String deviceAddress;
  /**
   * Private and only ever set to true here, so the enable-Bluetooth request is launched at most
   * once per process.
   */
  private static boolean enablePrompted = false;
  /**
   * Stops DeviceListActivity from launching twice; BlueToothActivity clears it when the
   * request-code-2 result returns.
   */
  private static boolean deviceListShown;
  private final EndpointAnalytics analytics;
  /**
   * Cleared by the CANCEL_BT broadcast and set again by showDeviceList and BT_STATE 7; it gates
   * the getting-started screen.
   */
  private boolean canShowPrompts = true;

  private BluetoothConnectionLogger connectionLog =
      AppContainer.instance.getTroubleCodesStore();

  private BluetoothAdapter bluetoothAdapter;

  /**
   * Each connection state change arrives here as a "BT_EVENT" local broadcast.
   */
  private final BroadcastReceiver btStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      handleStateChange(intent);
    }
  };

  private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      setCanShowPrompts(false);
    }
  };

  private final BroadcastReceiver unknownVehicleReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      showUnknownVehicle();
    }
  };

  /**
   * On an emulator or without an adapter, the exception is swallowed, so the receivers stay
   * unregistered and bluetoothAdapter stays null; startBluetooth then only logs.
   */
  public BluetoothController() {
    activities = new ArrayList();
    analytics = new EndpointAnalytics();
    try {
      initAdapter();
      registerReceivers();
    } catch (BluetoothAdapterNotAvailableException stateException) {
      LvmLogger.debugTrace("Bluetooth adapter not found, or unavailable on device.");
    }
  }

  private void startConnectingActivity(String message) {
    if (getActivity() != null) {
      Intent intent = new Intent(getContext(), ConnectingActivity.class);
      intent.putExtra("message", message);
      getActivity().startActivity(intent);
    }
  }

  private void showGettingStartedIfNeeded() {
    // The getting-started screen opens only if prompts are allowed, the app is in the foreground,
    // auto-connect is off and connections are enabled.
    if (canShowPrompts && ForegroundTracker.isInForeground()) {
      if (!ConnectionManager.getInstance().isAutoConnect()
          && ConnectionManager.getInstance().isEnabled() && getActivity() != null) {
        getActivity().startActivity(new Intent(getActivity(), GettingStartedActivity.class));
      }
    }
  }

  private void setStatusText(int resource) {
    // With no registered host the status text is only logged.
    if (getTopActivity() != null) {
      getTopActivity().setStatusText(resource);
    } else {
      LvmLogger.debugTrace(
          "Could not update status - NO MODEL (status): "
              + BDApplication.getAppContext().getString(resource));
    }
  }

  private void setCanShowPrompts(boolean b) {
    canShowPrompts = b;
  }

  private void showConnecting() {
    if (!ConnectionManager.getInstance().isAutoConnect() && getActivity() != null) {
      getActivity().runOnUiThread(this::showConnectingMessage);
    }
  }

  private void connectDevice(BluetoothDevice device, boolean secure) {
    // Returns before device.getName, which needs BLUETOOTH_CONNECT on API 31+.
    if (Utils.hasNoBluetoothConnectPermission(getActivity())) {
      return;
    }

    deviceName = device.getName();
    // Clearing this lets BlueToothActivity.onResume start Bluetooth again after a BT_STATE 10
    // denial.
    sensorDenied = false;
    LvmLogger.debugTrace(deviceName);

    LvmLogger.debugTrace("Connecting BT");
    LvmLogger.debugTrace("Hardware ID:" + Settings.Secure.getString(
        getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
    LvmLogger.debugTrace(
        "Customer ID:" + VehicleSettings.getInstance().getCustomerId());

    setKeepScreenOn(true);
    ConnectionManager.getInstance().connectDevice(device, secure);
  }

  /**
   * Gets the local Bluetooth adapter
   */
  private void initAdapter() {
    if (Utils.isEmulator()) {
      // Throwing here lets the constructor skip receiver registration on emulators.
      throw new BluetoothAdapterNotAvailableException(); // Don't init BT on an emulator
    }
    // Get local Bluetooth adapter
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // If the adapter is null, then Bluetooth is not supported
    if (bluetoothAdapter == null) {
      // BluetoothAdapter.getDefaultAdapter returns null on hardware without Bluetooth.
      Toast.makeText(getContext(), "Bluetooth is not available", Toast.LENGTH_LONG).show();
      throw new BluetoothAdapterNotAvailableException();
    }
  }

  private void showDevicePicker() {
    if (getTopActivity() != null) {
      LocationDialog.show(getTopActivity());
    }
  }

  private void runVehicleTask() {
    // Runs VehicleManager.onConnected through AnalyticsTask rather than on the calling thread.
    new AnalyticsTask().execute(vehicleRunnable);
  }

  public Runnable vehicleRunnable = new Runnable() {
    @Override
    public void run() {
      VehicleManager.getInstance().onConnected();
    }
  };

  private FragmentActivity getActivity() {
    if (getTopActivity() != null) {
      return getTopActivity().getActivity2();
    }

    return null;
  }

  private BluetoothHost getTopActivity() {
    // The newest added host is the top one; an empty list gives null, and every UI helper checks
    // for that.
    if (activities.size() >= 1) {
      return (BluetoothHost) activities.get(activities.size() - 1);
    }
    return null;
  }

  private Context getContext() {
    return BDApplication.getAppContext();
  }

  private void invalidateMenu() {
    if (getActivity() != null) {
      getActivity().invalidateOptionsMenu();
    }
  }

  private void showConnectingMessage() {
    startConnectingActivity(String.format("Connecting to %s...", deviceName));
  }

  private void reconnectDevice(BluetoothDevice device) {
    // Runs two seconds after being posted, so it checks again that a host exists and is not
    // finishing.
    if (getActivity() != null && !getActivity().isFinishing()) {
      ConnectionManager.getInstance().connectDevice(device, false);
    }
  }

  // If we have a PSD, warn the user of this.
  private void checkPsd() {
    // The warning is shown if either the PID check or the saved model marks the vehicle as PSD.
    if (getActivity() != null && (VehicleManager.getOrCreateInstance().isPowerStrokeFromPid()
        || Utils.isPSD(VehicleSettings.getInstance().getModel()))) {
      LvmLogger.debugTrace("PSD: Checking for PSD...");
      NoticeDialogFragment dialog = NoticeDialogFragment
          .createTitledMessage("WARNING!",
              getContext().getResources().getString(2131952666),
              getContext().getResources().getString(2131952560));
      // Adds the dialog through an explicit fragment transaction on the top activity's fragment
      // manager.
      FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager()
          .beginTransaction();
      fragmentTransaction.add(dialog, "PSD");
      fragmentTransaction.commit();
    }
  }

  /**
   * Reconnects to the last used device after a short delay
   */
  private void reconnectLastDevice() {
    // Needs an earlier connectToAddress and a linked connection; otherwise nothing is retried.
    if (deviceAddress != null && ConnectionManager.getInstance().isLinked()) {
      try {
        LvmLogger.debugTrace("Reconnecting BT");
        // getRemoteDevice throws IllegalArgumentException for a malformed address, which is caught
        // below.
        BluetoothDevice btdevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
        ConnectionManager.getInstance().stopConnection();
        // The old connection is stopped first, and the new attempt waits 2000 ms on the looper of
        // the thread that called this method.
        new Handler().postDelayed(() -> reconnectDevice(btdevice), 2000);
      } catch (IllegalArgumentException exception) {
        LvmLogger.logError(exception.getMessage());
        CrashlyticsLogger
            .logInfo("BT_CONNECT_DEVICE_RECONNECT", deviceAddress);
      }
    }
  }

  private void requestEnableBluetooth() {
    if (Utils.hasNoBluetoothConnectPermission(getActivity())) {
      return;
    }

    if (!enablePrompted && getActivity() != null) {
      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      // The result returns to BlueToothActivity.onActivityResult as request code 3.
      getActivity().startActivityForResult(enableBtIntent, 3);
    }
    // The flag is set even when no activity was available to show the request.
    enablePrompted = true;
  }

  private void sendDismissDialog() {
    LvmLogger.debugTrace("Sending Dismiss Dialog Broadcast");
    LocalBroadcastManager.getInstance(getContext())
        .sendBroadcast(new Intent(ConnectingActivity.dismissAction));
  }

  public void setupBluetooth() {
    if (getActivity() == null) {
      LvmLogger.debugTrace("Unable to setup Bluetooth as there is no activity");
      return;
    }

    LvmLogger.debugTrace("handler Setting up Bluetooth");

    // Get a set of currently paired devices
    ArrayList<BluetoothDevice> pairedDevices = Utils.getPairedDevices(getActivity());
    // The paired list is logged before any early return, so even first-time loads record it.
    connectionLog.setPairedBlueDrivers(pairedDevices);

    // On a first-time load, setup stops after logging and nothing is connected or prompted.
    if (VehicleSettings.getInstance().isFirstTimeLoaded()) {
      return;
    }

    // For example, exactly one paired device connects directly, two or more open the device list,
    // and zero falls through to the permission checks.
    if (pairedDevices.size() == 1) {
      connectToAddress(pairedDevices.get(0).getAddress(), false);
      return;
    }

    if (pairedDevices.size() > 1) {
      showDeviceList();
      return;
    }

    final boolean shouldShowDialog = ActivityCompat
        .shouldShowRequestPermissionRationale(
            getActivity(),
            Manifest.permission.ACCESS_COARSE_LOCATION
        );
    boolean coarseLocationGranted =
        ContextCompat.checkSelfPermission(getActivity(),
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    boolean needsNearbyDevicesPermission =
        Utils.hasNoBluetoothConnectPermission(getActivity());

    connectionLog.logNearbyDevicesPermission(!needsNearbyDevicesPermission);
    connectionLog.logLocationPermission(coarseLocationGranted);

    // A user who has paired before and holds coarse location goes straight to the device list.
    if (!VehicleSettings.getInstance().isNeverPaired() && coarseLocationGranted) {
      showDeviceList();
      return;
    }

    // The chain below runs in order: nearby-devices granted opens the list; otherwise, without
    // coarse location, a previous pairing, a first prompt or an allowed rationale shows the
    // location dialog; a final denial only records it; and with location granted the list opens.
    boolean promptedOnce = VehicleSettings.getInstance().isDisplayedInitialPrompt();

    if (!needsNearbyDevicesPermission) {
      // User is good to go!
      showDeviceList();
    } else if (!coarseLocationGranted && !VehicleSettings.getInstance().isNeverPaired()) {
      showDevicePicker();
    } else if (!coarseLocationGranted && !promptedOnce) {
      // Location permission was not asked for yet
      showDevicePicker();
    } else if (!coarseLocationGranted && shouldShowDialog) {
      // Android still allows asking for the permission again
      showDevicePicker();
    } else if (!coarseLocationGranted) {
      // User has denied the location permission for good
      AppPreferences.getInstance().setBooleanForKeyId(2131951834, false);
      // When the denial is final, nothing is shown to the user and the outcome is only logged.
      connectionLog.logMessage("User denied location permission");
      connectionLog.logLocationPermission(false);
    } else {
      showDeviceList();
    }
  }

  /**
   * Initialize the Bluetooth subsystem if an adapter exists.
   */
  public void startBluetooth() {
    // Are we connected and able to operate?
    if (bluetoothAdapter == null) {
      // Reached when adapter initialization failed in the constructor.
      LvmLogger.debugTrace("Attempted to start BT without an adapter!!");
    } else if (!bluetoothAdapter.isEnabled()) {
      // Adapter is connected, but bluetooth hardware is turned off. Request user intervention.
      requestEnableBluetooth();
    } else if (!ConnectionManager.getInstance().isConnectionAlive()) {
      // Adapter appears to be good, start adapter.
      ConnectionManager.getInstance().setConnected(true);
      ConnectionBase.connectAttempts = 0;
      setupBluetooth();
    }
  }

  // Launches the device list unless it is already shown
  public void showDeviceList() {
    // Opening the list re-enables prompts and closes any location dialog first.
    canShowPrompts = true;
    LocationDialog.dismissDialog();
    // The list opens only once at a time, only with a host activity, and only for a logged-in
    // user.
    if (!deviceListShown && getActivity() != null && AppContainer.instance
        .getAuthenticationRepository().isLoggedIn()) {
      deviceListShown = true;
      // Launch the DeviceListActivity to see devices and do scan
      Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
      // Request code 2 returns the chosen address to BlueToothActivity.onActivityResult, which
      // calls connectToAddress.
      getActivity().startActivityForResult(serverIntent, 2);
    }
  }

  public void setKeepScreenOn(boolean keepOn) {
    if (getTopActivity() != null) {
      getTopActivity().setKeepScreenOn(keepOn);
    }
  }

  protected void showUnknownVehicle() {
    if (getActivity() != null) {
      Intent intent = new Intent(getActivity(), UnknownVehicleActivity.class);
      getActivity().startActivity(intent);
    }
  }

  public void addActivity(BluetoothHost controller) {
    // Duplicates are not checked; the host added last becomes the top one.
    activities.add(controller);
  }

  /**
   * Called only after initAdapter succeeds, so without an adapter no state broadcasts are handled.
   */
  public void registerReceivers() {
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(
        btStateReceiver,
        new IntentFilter("BT_EVENT")
    );

    LocalBroadcastManager.getInstance(getContext()).registerReceiver(
        unknownVehicleReceiver,
        new IntentFilter("UNKNOWN_VEHICLE")
    );

    LocalBroadcastManager.getInstance(getContext()).registerReceiver(
        cancelReceiver,
        new IntentFilter("CANCEL_BT")
    );
  }

  public void connectToAddress(String address, boolean demo) {
    setKeepScreenOn(true);

    deviceAddress = address;
    // Uses bluetoothAdapter directly, so this depends on adapter initialization having succeeded.
    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
    // Attempt to connect to the device
    connectDevice(device, demo);
  }

  public void handleStateChange(Intent intent) {
    // A broadcast without BT_STATE reads as 0 and is handled as disconnected.
    int extra = intent.getIntExtra("BT_STATE", 0);
    connectionLog.logMessage("[BluetoothController] Handling state change");
    connectionLog.logConnectionStateChange(extra);

    switch (extra) {
      // States 0 and 1 both show the disconnected text, refresh the menu and release the screen.
      case 0:
      case 1:
        setStatusText(2131952943);
        invalidateMenu();
        setKeepScreenOn(false);
        break;

      // State 2 holds the screen on and opens ConnectingActivity unless auto-connect is on, with a
      // fallback name if none is known yet.
      case 2:
        setKeepScreenOn(true);
        LvmLogger.debugTrace("STATE CONNECTING");
        setStatusText(2131952942);
        if (deviceName == null) {
          deviceName = "MiraVik";
        }
        showConnecting();
        break;

      case 3:
        LvmLogger.debugTrace("STATE CONNECTED");
        // With auto-connect on, the connected state only dismisses the connecting screen;
        // otherwise it runs the vehicle task and applies the user's keep-screen-on setting.
        if (!ConnectionManager.getInstance().isAutoConnect()) {
          runVehicleTask();
          invalidateMenu();
          ConnectionBase.enabled = true;

          if (ConnectionManager.getInstance().isConnectionAlive()) {

            // Apply the keep screen on setting
            setKeepScreenOn(VehicleSettings.getInstance().isKeepScreenOn());

          }
        } else {
          // Make sure the UI does not say "Connecting"
          sendDismissDialog();
        }
        break;

      // State 5 shows connected, dismisses the connecting screen, resets attempts, checks for PSD
      // and sends BLE analytics when initialized.
      case 5:
        LvmLogger.debugTrace("STATE INITIALIZED");
        setStatusText(2131952939);
        // BT Initialized, make sure the UI does not say "Connecting"
        sendDismissDialog();
        invalidateMenu();
        ConnectionBase.connectAttempts = 0;
        checkPsd();
        if (ConnectionManager.getInstance().isInitialized()) {
          new AnalyticsTask().execute(analytics.createBleLogTask());
        }
        break;

      // State 6 reconnects to the last device only while in the foreground with connections
      // enabled, then shows disconnected.
      case 6:
        LvmLogger.debugTrace("STATE LOST - BT Connection Failed");
        ConnectionManager.getInstance().stopConnection();
        if (ForegroundTracker.isInForeground()) {
          if (ConnectionManager.getInstance().isEnabled()) {
            reconnectLastDevice();
          }
        }
        setStatusText(2131952943);
        invalidateMenu();
        break;

      // State 9 takes the device name from the broadcast's "device_name" extra.
      case 9:
        deviceName = intent.getStringExtra("device_name");
        LvmLogger.debugTrace(deviceName);
        if (!ConnectionManager.getInstance().isAutoConnect()) {
          BDApplication.setBooleanSetting(
              String.format("Found %s, starting initialization", deviceName), false);
        } else {
          BDApplication.setBooleanSetting("Forcing connection", true);
        }
        break;

      // State 7 retries while the status counter is below getDeviceType and the connection is
      // linked; for example, with a limit of 2 it retries at 0 and 1, then gives up, resets the
      // counter to 0, dismisses the dialog and marks the connection unwanted.
      case 7:
        canShowPrompts = true;
        // Unable to connect device
        LvmLogger.debugTrace("STATE UNABLE TO CONNECT");
        ConnectionManager.getInstance().stopConnection();
        setKeepScreenOn(false);

        LvmLogger.debugTrace(
            "Reconnect Count:" + ConnectionManager.getInstance().getStatus());
        if (ConnectionManager.getInstance().getStatus()
            < ConnectionManager.getInstance().getDeviceType()
            && ConnectionManager.getInstance().isLinked()) {
          reconnectLastDevice();
          ConnectionManager.getInstance().incrementStatus();
        } else {
          // Disconnect device
          sendDismissDialog();
          ConnectionManager.getInstance().setStatus(0);
          if (ConnectionManager.getInstance().isInitialized()) {
            new AnalyticsTask().execute(analytics.createBleLogTask());
          }
          showGettingStartedIfNeeded();
          ConnectionManager.getInstance().setConnected(false);
        }
        break;

      // Sensor was denied
      case 10:
        LvmLogger.debugTrace("Sensor was denied due to unbinding");
        ConnectionManager.getInstance().stopConnection();
        sensorDenied = true;

        sendDismissDialog();
        setKeepScreenOn(false);

        setStatusText(2131952943);
        showGettingStartedIfNeeded();
        break;
    }
  }

  /**
   * Delegates to ConnectionManager.isConnectionAlive rather than checking the adapter.
   */
  protected boolean isConnected() {
    return ConnectionManager.getInstance().isConnectionAlive();
  }

  /**
   * A host that is not in the list is only logged, so a double removal does no harm.
   */
  public void removeActivity(BluetoothHost controller) {
    if (activities.contains(controller)) {
      activities.remove(controller);
    } else {
      LvmLogger
          .debugTrace("Attempted to remove activity which was not present in the active list");
    }
  }

  /**
   * Implemented by BlueToothActivity, which returns itself from getActivity2 for starting
   * activities and dialogs.
   */
  public interface BluetoothHost extends LocationDialog.LocationDialogHost {

    void setKeepScreenOn(boolean on);

    FragmentActivity getActivity2();

    void setStatusText(int resource);
  }

  /**
   * Unchecked, thrown by initAdapter and caught only in the constructor.
   */
  private static class BluetoothAdapterNotAvailableException extends RuntimeException {

  }

  /**
   * Writes the static flag, so it affects every controller instance.
   */
  public void setDeviceListShown(boolean deviceListShown) {
    BluetoothController.deviceListShown = deviceListShown;
  }
}
