/*
 * Abstract base activity that registers itself with the shared BluetoothController on create and
 * removes itself on destroy, so the controller can send status text, keep-screen-on changes and
 * dialogs to the newest host. On resume it refreshes the status title from the current connection
 * and may start Bluetooth. The first resume in the process starts it, and later resumes only
 * reconnect after a stop in the background or when reconnectOnResume is set. A "LOGGING" local
 * broadcast starts a once-per-second title timer that shows the elapsed logging time until logging
 * stops, then shows the connection status and cancels itself. Activity results and permission
 * results feed back into the controller: the chosen device, the enable-Bluetooth answer and the
 * location grant.
 */
package com.sybedor.miravik;

import app.miravik.reports.AppContainer;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.connection.ConnectionBase;
import connection.ConnectionManager;
import app.bluetooth.logging.BluetoothConnectionLogger;
import app.lifecycle.ForegroundTracker;
import app.logging.LiveDataLogger;

import com.sybedor.miravik.activities.CommonFunctionBaseActivity;
import com.sybedor.miravik.activities.scan.NoticeDialogFragment;
import com.sybedor.miravik.adapters.NavigationCollectionPagerAdapter;
import com.sybedor.miravik.bt.DeviceListActivity;
import com.sybedor.miravik.fragments.menu.CustomViewPager;
import com.sybedor.miravik.utils.BDWidgetUtils;
import com.sybedor.miravik.utils.CrashlyticsLogger;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.vehicle.VehicleInfoDownloadCallbackReceiver;
import com.sybedor.miravik.vehicle.VehicleSettings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base activity that shows the Bluetooth connection state in its title and handles Bluetooth
 * permissions and reconnection on resume.
 */
public abstract class BlueToothActivity extends CommonFunctionBaseActivity implements
    NoticeDialogFragment.NoticeDialogListener, VehicleInfoDownloadCallbackReceiver,
    BluetoothController.BluetoothHost {

  /**
   * Whether the Bluetooth permissions have been requested
   */
  public static boolean bluetoothPermissionRequested = false;
  /**
   * Read in onResume; when true, a later resume reconnects if not connected, even if the app was
   * never stopped in the background.
   */
  public static boolean reconnectOnResume = false;
  /**
   * Static, so one title timer is shared by every subclass instance; startTitleTimerTask cancels
   * the previous one before replacing it.
   */
  static Timer titleTimer;
  /**
   * Static, so only the first resume of any subclass in the process takes the startBluetooth
   * branch in onResume.
   */
  private static boolean firstResume = true;

  // SUPPRESS TRIGGER OF AUTO-CONNECT!
  static boolean suppressAutoConnect = false;

  static boolean titleTimerRunning;

  // Whether we should skip reconnecting on resume
  private static boolean skipResumeReconnect;

  /**
   * Set in onStop when the app is no longer in the foreground; the next onResume then tries to
   * reconnect.
   */
  private static boolean stoppedInBackground;

  /**
   * Both permissions are requested together under request code 0, whose result is handled in
   * onRequestPermissionsResult case 0.
   */
  private static final String[] BLUETOOTH_PERMISSIONS = new String[]{
    Manifest.permission.BLUETOOTH_SCAN,
    Manifest.permission.BLUETOOTH_CONNECT
  };

  private final int initialValue = 0;
  /**
   * Subclasses set this to bypass the status refresh and the reconnect logic of onResume.
   */
  protected boolean skipResume = false;
  NavigationCollectionPagerAdapter pagerAdapter;
  CustomViewPager viewPager;

  private BroadcastReceiver loggingReceiver;

  private BroadcastReceiver firmwareReceiver;

  /**
   * The timer this instance created, so onDestroy cancels the shared timer only while it is still
   * this instance's and not one started later by another activity.
   */
  private Timer ownTitleTimer;

  /**
   * Fetched once when the activity is constructed; it records the outcome of the location and
   * nearby-devices permission requests.
   */
  private BluetoothConnectionLogger permissionState =
      AppContainer.instance.getTroubleCodesStore();

  /**
   * A cancelled java.util.Timer cannot be rescheduled, which is why startTitleTimerTask builds a
   * new Timer every time.
   */
  public static void cancelTitleTimer() {
    if (titleTimer != null) {
      titleTimer.cancel();
    }
  }

  // Handlers for the firmware warning change
  private void registerFirmwareWarningReceiver() {
    firmwareReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        // The dialog is shown through runOnUiThread because it touches the fragment manager.
        runOnUiThread(this::showBadFirmwareWarning);
      }

      private void showBadFirmwareWarning() {
        // FragmentManager throws IllegalStateException when a dialog is shown after the state is
        // saved; the catch logs instead of crashing.
        try {
          NoticeDialogFragment dialog = NoticeDialogFragment
              .newMessage(2131952967, 2131952560);
          dialog.show(BlueToothActivity.this.getSupportFragmentManager(), "bad_firmware");
        } catch (IllegalStateException ise) {
          LvmLogger.logError("Unable to show bad firmware warning");
        }
      }

    };

    // Registered on the application-wide LocalBroadcastManager, so it outlives the activity unless
    // onDestroy unregisters it, which it does.
    LocalBroadcastManager
        .getInstance(BDApplication.getAppContext())
        .registerReceiver(firmwareReceiver, new IntentFilter("FIRMWARE_UNKNOWN_OR_INVALID"));
  }

  // Called by the title timer
  public void updateTitle() {
    // Runs on the Timer thread once per second, so all view work is posted through runOnUiThread.
    if (LiveDataLogger.getInstance().isLogging()) {
      runOnUiThread(this::showElapsedTime);
    } else {
      updateConnectionStatus();
      // When logging has stopped, the timer cancels itself; the lambda reads titleTimer when it
      // runs, so it cancels whichever timer is current then.
      runOnUiThread(() -> titleTimer.cancel());
    }
  }

  private void showElapsedTime() {
    long startTime = LiveDataLogger.getInstance().getStartTime();
    // For example, a start time of 10,000 ms and a current time of 75,000 ms give 65,000 ms to
    // format.
    long millis = System.currentTimeMillis() - startTime;
    String time = BDWidgetUtils.formatElapsedTime(millis, true);

    // Skips view updates on an activity that is finishing.
    if (!isFinishing()) {
      showStatusTitle(getResources().getString(2131952940) + " " + time);
    }
  }

  protected void updateConnectionStatus() {
    // isConnected delegates to ConnectionManager.isConnectionAlive.
    if (getBluetoothController().isConnected()) {
      runOnUiThread(this::showConnectedStatus);
    } else {
      runOnUiThread(this::showDisconnectedStatus);
    }
  }

  private void showConnectedStatus() {
    if (!isFinishing()) {
      setStatusText(2131952939);
    }
  }

  private void showDisconnectedStatus() {
    if (!isFinishing()) {
      setStatusText(2131952943);
    }

    // A disconnected status also stops the elapsed-time title timer.
    if (titleTimer != null) {
      titleTimer.cancel();
    }
  }

  protected BluetoothController getBluetoothController() {
    return BDApplication.getBluetoothController();
  }

  @Override
  public void setStatusText(int resource) {
    showStatusTitle(getResources().getString(resource));
  }

  public void showStatusTitle(String status) {
    // The status is shown only when auto-connect is off and this instance is a MainActivity; other
    // subclasses ignore status text, and the toolbarStatus view is assumed to exist in that
    // layout.
    if (!ConnectionManager.getInstance().isAutoConnect() && this instanceof MainActivity) {
      TextView tv = this.findViewById(R.id.toolbarStatus);
      tv.setText(status);
      // if toolbar is present update status there, too
      if (getSupportActionBar() != null) {
        getSupportActionBar().setSubtitle(status);
      }
    }
  }

  @Override
  public void setKeepScreenOn(boolean keep) {
    if (keep) {
      // The controller calls this through BluetoothHost to hold the screen on while connecting or
      // connected.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  /**
   * Handles the result of an intent that this Activity kicks off.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      // Request code 3 is the one requestEnableBluetooth in the controller passes to
      // startActivityForResult.
      case 3:
        // When the request to enable Bluetooth returns
        LvmLogger.debugTrace("Request enable BT");
        if (resultCode == Activity.RESULT_OK) {
          // Bluetooth is now enabled, so connect
          LvmLogger.logInfo("BT enabled via onActivityResult");
          getBluetoothController().startBluetooth();
        } else {
          // User did not enable Bluetooth or an error occurred
          LvmLogger.logError("BT not enabled");
          Toast.makeText(this, 2131951812, Toast.LENGTH_SHORT).show();
        }
        break;

      // Request code 2 comes from the controller's showDeviceList; clearing the flag lets the
      // device list open again.
      case 2:
        getBluetoothController().setDeviceListShown(false);

        // onActivityResult runs before onResume, so this flag makes the next onResume skip its own
        // reconnect while this result decides the connection.
        skipResumeReconnect = true;

        if (resultCode == Activity.RESULT_OK) {
          LvmLogger.debugTrace("Connect insecure device");
          // Assumes a RESULT_OK intent always carries the address extra.
          String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
          getBluetoothController().connectToAddress(address, false);
        } else {
          LocalBroadcastManager.getInstance(BDApplication.getAppContext()).sendBroadcast(
              new Intent("show-tips")
          );
        }
        break;

      case 0:
        LvmLogger.debugTrace("TIPS: CANCELED CONNECT");
        LocalBroadcastManager.getInstance(BDApplication.getAppContext())
            .sendBroadcast(new Intent("show-tips"));
        break;
      default: break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    LvmLogger.debugTrace("BT Activity Create Event");

    // The controller treats the last added host as the top one, so the newest created activity
    // receives its UI calls.
    getBluetoothController().addActivity(this);

    requestBluetoothPermission();
    registerFirmwareWarningReceiver();
    registerLoggingReceiver();
  }

  @Override
  public void onDestroy() {
    LocalBroadcastManager.getInstance(BDApplication.getAppContext()).unregisterReceiver(loggingReceiver);
    LocalBroadcastManager.getInstance(BDApplication.getAppContext()).unregisterReceiver(firmwareReceiver);
    // Only cancels the shared timer if no other activity has replaced it since this instance
    // started it.
    if (ownTitleTimer != null && ownTitleTimer == titleTimer) {
      cancelTitleTimer();
    }

    // Unregistering before super.onDestroy stops the controller from routing UI calls to a
    // destroyed activity.
    getBluetoothController().removeActivity(this);
    super.onDestroy();
  }

  private void startTitleTimerTask() {
    cancelTitleTimer();

    titleTimer = new Timer("BlueToothActivity: Title Timer");
    ownTitleTimer = titleTimer;
    // Delay 0 and period 1000 ms: the first update runs at once, then once a second.
    titleTimer.scheduleAtFixedRate(
        new TimerTask() {
          @Override
          public void run() {
            updateTitle();
          }
        },
        0,
        1000
    );
  }

  // Requests the location permissions
  @Override
  public void onSettingsRequested() {
    // setupBluetooth reads this prompt flag when it decides whether to show the location prompt
    // again.
    VehicleSettings.getInstance().setDisplayedInitialPrompt(true);
    // Request code 8712 is handled in onRequestPermissionsResult, which opens the device list on a
    // grant.
    ActivityCompat.requestPermissions(
        this,
        new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        },
        8712);
  }

  private void requestBluetoothPermission() {
    // The runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions only exist from API level 31
    // (S), so older versions skip the request.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Only BLUETOOTH_CONNECT is checked, but both permissions are requested.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
          != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this, BLUETOOTH_PERMISSIONS, 0);
        bluetoothPermissionRequested = true;
      }
    }
  }

  private void updateStatusFromSession() {
    if ((ConnectionManager.getInstance().getConnection()) != null) {
      // Only protocol value 3 counts as connected here; any other protocol or no connection shows
      // the disconnected text and stops the title timer.
      if (ConnectionManager.getInstance().getProtocol() == 3) {
        setStatusText(2131952939);
        showVehicleInfoDownload();
      } else {
        setStatusText(2131952943);
        if (titleTimer != null) {
          titleTimer.cancel();
        }
      }
    } else {
      setStatusText(2131952943);
      if (titleTimer != null) {
        titleTimer.cancel();
      }
    }
  }

  @Override
  public void startActivity(Intent intent) {
    super.startActivity(intent);
    // Every activity started from a subclass uses the slide-in-right and slide-out-left
    // transition.
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    switch (requestCode) {
      case 8712:
        // Only the first result is checked, which is fine location because it comes first in the
        // array requested by onSettingsRequested.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          getBluetoothController().showDeviceList();
          permissionState.logLocationPermission(true);
        } else {
          // User has denied
          BDApplication.setIntSetting(2131951834, true);
          permissionState.logLocationPermission(false);
        }
        break;

      case 0:
        // The warning appears only on a denial, and only on API 31+ or a preview whose codename is
        // "S".
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_DENIED
            && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            || "S".equals(Build.VERSION.CODENAME))) {
          DialogFragment dialog = Utils.showDeclineBTPermissionWarning(this);
          dialog.show(getSupportFragmentManager(), "BT_PERMISSION");
          permissionState.logNearbyDevicesPermission(false);
        }
        break;
      default:
        break;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // When skipResume is set, none of the steps below run.
    if (skipResume) {
      return;
    }

    skipResume = false;
    updateStatusFromSession();

    // The flag is consumed once, so only the resume right after a device-list result skips
    // reconnecting.
    if (skipResumeReconnect) {
      skipResumeReconnect = false;
      return;
    }

    // The controller sets sensorDenied on BT_STATE 10 and clears it in connectDevice; while it is
    // set, resuming never starts Bluetooth.
    if (!getBluetoothController().sensorDenied) {
      // For example, the first resume with suppressAutoConnect false calls startBluetooth; later
      // resumes only reconnect when stopped in the background or when reconnectOnResume is set.
      if (firstResume && !suppressAutoConnect) {
        // Set first resume to false
        firstResume = false;
        getBluetoothController().startBluetooth();
      } else if (stoppedInBackground || reconnectOnResume) {
        LvmLogger.debugTrace("Lifecycle: reconnection due to coming from bg");
        // ConnectionBase.enabled is set by the controller when a connection reaches BT_STATE 3.
        if (!getBluetoothController().isConnected() && ConnectionBase.enabled) {
          getBluetoothController().startBluetooth();
        }
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Checked after super.onStop, so stopping because another activity of the app opened does not
    // count as the background.
    stoppedInBackground = !ForegroundTracker.isInForeground();
    LvmLogger.debugTrace("Lifecycle: stop: in background? " + !ForegroundTracker.isInForeground());
  }

  @Override
  public void onNegativeClick(DialogFragment dialog) {
    // Default dialog callbacks only log; subclasses override the ones they need.
    LvmLogger.debugTrace("Negative clicked in parent activity - inherit and override if you're looking to do something");
  }

  @Override
  public void onPositiveClick(DialogFragment dialog) {
    LvmLogger.debugTrace("Positive clicked in parent activity - inherit and override if you're looking to do something");
  }

  @Override
  public void onItemClick2(DialogFragment parentCtl, int position) {
    LvmLogger.debugLog("Dialog selected, but nothing to receive!");
  }

  private void registerLoggingReceiver() {
    loggingReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        try {
          // Any exception while replacing the timer is recorded rather than allowed to crash the
          // broadcast delivery.
          startTitleTimerTask();
        } catch (Exception e) {
          CrashlyticsLogger.recordException(e);
        }
      }
    };

    LocalBroadcastManager.getInstance(BDApplication.getAppContext()).registerReceiver(
        loggingReceiver,
        new IntentFilter("LOGGING")
    );
  }
}
