/*
 * Drives the scan screen: it binds the function tiles, builds the options menu and reacts to view
 * model output and to a local "show-tips" broadcast. The read-codes and clear-codes tiles go to
 * the ScanToolViewModel, and its one-off events come back through handleScanEvent as access
 * dialogs or a TroubleCodesActivity launch. Every other tile is disabled on tap and passes through
 * onNavigationClick, which either asks for confirmation or calls onConfirmAction to start the
 * matching activity; onResume enables all tiles again. The view model must be created in onCreate
 * before onCreateView observes it. The tips receiver and the VehicleManager listener live only
 * between onStart and onStop.
 */
package com.sybedor.miravik.scantool;

import connection.ConnectionManager;

import app.miravik.reports.AppContainer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.bluetooth.logging.BluetoothConnectionLogger;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.BDFragment;
import com.sybedor.miravik.R;
import com.sybedor.miravik.TipsDialog;
import com.sybedor.miravik.activities.more.FlashlightActivity;
import com.sybedor.miravik.activities.scan.BDDialogFragment;
import com.sybedor.miravik.activities.scan.FreezeFrameActivity;
import com.sybedor.miravik.activities.scan.MilStatusActivity;
import com.sybedor.miravik.activities.scan.ServiceActivity;
import com.sybedor.miravik.activities.scan.SmogCheckActivity;
import com.sybedor.miravik.activities.scan.TroubleCodesActivity;
import com.sybedor.miravik.activities.scan.VehicleInfoActivity;
import com.sybedor.miravik.modesix.ModeSixActivity;
import com.sybedor.miravik.reports.view.ReportsActivity;
import com.sybedor.miravik.scantool.ScanToolEvent.DisplayScanAccessDenied;
import com.sybedor.miravik.scantool.ScanToolEvent.DisplayScanAccessExpired;
import com.sybedor.miravik.scantool.ScanToolEvent.NavigateToClearCodes;
import com.sybedor.miravik.scantool.ScanToolEvent.NavigateToReadCodes;
import com.sybedor.miravik.scantool.ScanToolState.Success;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.utils.VehicleQueryBuilder;
import com.sybedor.miravik.utils.CrashlyticsLogger;
import com.sybedor.miravik.utils.Flashlight;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.vehicle.VehicleManager;
import com.sybedor.miravik.vehicle.VehicleSettings;

import app.logging.LiveDataLogger;

import app.connection.ConnectionStateProvider;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import permissions.PermissionPreferences;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Locale;

public class ScanFragment extends BDFragment {
   private Menu optionsMenu;
   private MenuInflater menuInflater;
   private BroadcastReceiver tipsReceiver;
   private ScanToolViewModel scanToolViewModel;
   /**
    * Shared by both access dialogs. It is set when either dialog opens and cleared only by that
    * dialog's OK button, so while one is open a second access event is dropped.
    */
   private Boolean accessDialogShown = false;
   private BluetoothConnectionLogger logger;
   /**
    * Holds the id of the tile most recently passed to onNavigationClick, written before either the
    * confirmation dialog or the navigation runs.
    */
   private int lastClickedId;
   View rootView;
   ProgressBar progressBar;
   /**
    * Set only when the non-opt-out menu with the flashlight action view is inflated; otherwise it
    * keeps its previous value or null.
    */
   ImageView flashlightIcon;
   ConstraintLayout readCodesTileLayout;
   /**
    * Bound to the clear-codes layout and wired to onClearCodesClick, not to read codes.
    */
   ConstraintLayout readCodesTile;
   ConstraintLayout savedReportsTile;
   ConstraintLayout freezeFrameTile;
   ConstraintLayout smogCheckTile;
   ConstraintLayout mode6Tile;
   ConstraintLayout milStatusTile;
   ConstraintLayout vehicleInfoTile;
   ConstraintLayout servicesTile;

   public ScanFragment() {
      // Runs at construction, so AppContainer.instance must already be set up before the fragment
      // is created.
      this.logger = AppContainer.instance.getTroubleCodesStore();
   }

   /**
    * Reads optionsMenu and menuInflater, so refreshOptionsMenu must assign both first. Community
    * opt-out users get the telematics menu, which gets no action view wiring here.
    */
   private void setupMenuActionView() {
      if (VehicleSettings.getInstance().isCommunityOptOut()) {
         this.menuInflater.inflate(R.menu.scan_menu_telematics, this.optionsMenu);
      } else {
         this.menuInflater.inflate(R.menu.scan_menu, this.optionsMenu);
         android.view.MenuItem flashlightItem = this.optionsMenu.findItem(R.id.menu_refresh);
         if (flashlightItem != null) {
            View actionView = flashlightItem.getActionView();
            // Assumes the item has an action view; a menu_refresh item without one would throw a
            // NullPointerException here.
            this.flashlightIcon = (ImageView)actionView.findViewById(R.id.menu_refresh_img);
            // A custom action view does not fire onOptionsItemSelected by itself, so its click is
            // sent to openFlashlight by hand.
            actionView.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  ScanFragment.this.openFlashlight(flashlightItem);
               }
            });
         }
      }

   }

   /**
    * The menu is cleared first, so rebuilding it does not append a second copy of the items. The
    * fields are assigned before setupMenuActionView and updateMenuItemEnabled, because both read
    * them.
    */
   private void refreshOptionsMenu(Menu menu, MenuInflater inflater) {
      menu.clear();
      this.optionsMenu = menu;
      this.menuInflater = inflater;
      this.setupMenuActionView();
      this.updateMenuItemEnabled();
      super.onCreateOptionsMenu(menu, inflater);
   }

   private void updateMenuItemEnabled() {
      // The first menu item is enabled only when there is no live connection and the firmware has
      // not failed. For example, a null ConnectionManager with isFwFailed false enables it, while
      // a live connection disables it. This depends on the connect entry being at index 0 in both
      // menu files.
      if ((ConnectionManager.getInstance() == null || !ConnectionManager.getInstance().isConnectionAlive()) && !VehicleSettings.getInstance().isFwFailed()) {
         this.optionsMenu.getItem(0).setEnabled(true);
      } else {
         this.optionsMenu.getItem(0).setEnabled(false);
      }

   }

   private void showMotd() {
      try {
         LvmLogger.debugTrace("Checking for tips to show");
         // With no Bluetooth connect permission the whole method does nothing, including the
         // rating reminder branch.
         if (!Utils.hasNoBluetoothConnectPermission(this.getActivity())) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Iterator iterator = bluetoothAdapter.getBondedDevices().iterator();

            while(iterator.hasNext()) {
               BluetoothDevice device = (BluetoothDevice)iterator.next();
               // Lower-casing with Locale.US keeps the prefix match independent of the device
               // language, so letters such as "I" fold the same way everywhere.
               if (device.getName() != null && device.getName().trim().toLowerCase(Locale.US).startsWith("miravik")) {
                  break;
               }
            }

            String[] motdLines;
            // After the message of the day has been shown once, later tips broadcasts fall through
            // to the rating reminder check.
            if (VehicleSettings.getInstance().isMotdShown()) {
               this.showRatingReminder2();
            } else {
               LvmLogger.debugTrace("Presenting MOTD");
               motdLines = VehicleSettings.getInstance().getMotd().split("\n");
               TipsDialog.showMotd(this.getActivity(), motdLines[2], motdLines[4]);
               VehicleSettings.getInstance().setMotdShown(true);
            }

         }
      } catch (Exception e) {
         LvmLogger.logErrorWithThrowable("Error displaying MOTD", e);
      }
   }

   /**
    * Without permission it shows a warning dialog tagged "BT_PERMISSION" and records the failure
    * twice in the connection logger, once as a message and once as a Bluetooth error. With
    * permission it hands off to the application's Bluetooth controller.
    */
   private void connect() {
      LvmLogger.debugTrace("Connect");
      if (Utils.hasNoBluetoothConnectPermission(this.getActivity())) {
         Utils.showDeclineBTPermissionWarning(this.requireActivity()).show(this.getParentFragmentManager(), "BT_PERMISSION");
         this.logger.logMessage("No Bluetooth Connection permission");
         this.logger.logBluetoothError();
      } else {
         BDApplication.getBluetoothController().startBluetooth();
      }

   }

   /**
    * Used by both the action view click and onOptionsItemSelected. Devices reporting a camera
    * flash toggle the torch in place and swap the item icon; devices without one open
    * FlashlightActivity.
    */
   private void openFlashlight(MenuItem item) {
      if (this.getActivity().getPackageManager().hasSystemFeature("android.hardware.camera.flash")) {
         VehicleQueryBuilder.logButtonPress("flashlight_button");
         LvmLogger.debugTrace("Selected TelematicsActivity button");
         this.toggleFlashlight(item);
      } else {
         Intent intent = new Intent(this.getActivity(), FlashlightActivity.class);
         this.startActivity(intent);
      }

   }

   /**
    * Only Success states touch the spinner; any other state leaves its visibility as it was.
    * INVISIBLE keeps the spinner's layout space, so the tiles do not shift.
    */
   private void updateLoading(ScanToolState state) {
      if (state instanceof Success) {
         Success success = (Success)state;
         if (success.isLoadingSpinnerVisible()) {
            this.progressBar.setVisibility(View.VISIBLE);
         } else {
            this.progressBar.setVisibility(View.INVISIBLE);
         }
      }

   }

   /**
    * Read and clear both open TroubleCodesActivity and differ only in the CLEAR_MODE extra, false
    * for reading and true for clearing. Event types not matched here are ignored.
    */
   private void handleScanEvent(ScanToolEvent event) {
      BDApplication application = (BDApplication)this.getActivity().getApplication();
      if (event instanceof DisplayScanAccessExpired) {
         this.showAccessExpiredDialog();
      } else if (event instanceof DisplayScanAccessDenied) {
         this.showAccessDeniedDialog();
      } else if (event instanceof NavigateToReadCodes) {
         LvmLogger.debugTrace("Selected ReadCodesActivity button");
         VehicleQueryBuilder.logButtonPress("read_codes_button");
         Pair<String, Boolean> isClearMode = new Pair<>("CLEAR_MODE", false);
         Intent intent = new Intent(this.getActivity(), TroubleCodesActivity.class);
         // The cast to Serializable selects the putExtra(String, Serializable) overload instead of
         // putExtra(String, boolean).
         intent.putExtra(isClearMode.first, (Serializable)isClearMode.second);
         LvmLogger.debugTrace("Starting intent with activity: " + TroubleCodesActivity.class);
         this.startActivity(intent);
      } else if (event instanceof NavigateToClearCodes) {
         LvmLogger.debugTrace("Selected ClearCodesActivity button");
         VehicleQueryBuilder.logButtonPress("clear_codes_button");
         Pair<String, Boolean> isClearMode = new Pair<>("CLEAR_MODE", true);
         Intent intent = new Intent(this.getActivity(), TroubleCodesActivity.class);
         intent.putExtra(isClearMode.first, (Serializable)isClearMode.second);
         LvmLogger.debugTrace("Starting intent with activity: " + TroubleCodesActivity.class);
         this.startActivity(intent);
      }

   }

   /**
    * These two tiles are never disabled on tap; the view model decides whether to emit a
    * navigation event or an access event.
    */
   private void onReadCodesClick(View view) {
      this.scanToolViewModel.handleTileClick(TileType.READ_CODES);
   }

   private void onClearCodesClick(View view) {
      this.scanToolViewModel.handleTileClick(TileType.CLEAR_CODES);
   }

   private void onNavigationClick(View view) {
      LvmLogger.debugTrace("Navigation call");
      // Confirmation is needed only for the diagnostic tiles listed here. Saved reports, vehicle
      // info and services always go straight to onConfirmAction.
      boolean requireConfirm = view.getId() == R.id.scan_read_codes_layout || view.getId() == R.id.scan_clear_codes_layout || view.getId() == R.id.freeze_frame_tile || view.getId() == R.id.smog_check_tile || view.getId() == R.id.mode_6_tile || view.getId() == R.id.mil_status_tile;
      // Example: tapping the freeze-frame tile while live data is logging three PIDs shows the
      // dialog. With logging stopped, or with an empty PID list, it navigates at once.
      boolean showConfirm = requireConfirm && LiveDataLogger.getInstance().getPids().size() > 0 && LiveDataLogger.getInstance().isLogging();
      this.lastClickedId = view.getId();
      if (showConfirm) {
         this.showConfirmDialog(view);
         // The click listener disabled the tile, so it is enabled again while the dialog is up. On
         // the direct path it stays disabled until onResume, which stops a double tap from
         // starting two activities.
         view.setEnabled(true);
      } else {
         this.onConfirmAction(view.getId());
      }

   }

   /**
    * Every id must exist in activity_scan, or findViewById returns null and the setOnClickListener
    * calls below throw.
    */
   private void bindViews(View root){
      this.readCodesTileLayout = (ConstraintLayout)root.findViewById(R.id.scan_read_codes_layout);
      this.readCodesTile = (ConstraintLayout)root.findViewById(R.id.scan_clear_codes_layout);
      this.savedReportsTile = (ConstraintLayout)root.findViewById(R.id.saved_reports_layout);
      this.freezeFrameTile = (ConstraintLayout)root.findViewById(R.id.freeze_frame_tile);
      this.smogCheckTile = (ConstraintLayout)root.findViewById(R.id.smog_check_tile);
      this.mode6Tile = (ConstraintLayout)root.findViewById(R.id.mode_6_tile);
      this.milStatusTile = (ConstraintLayout)root.findViewById(R.id.mil_status_tile);
      this.vehicleInfoTile = (ConstraintLayout)root.findViewById(R.id.vehicle_info_tile);
      this.servicesTile = (ConstraintLayout)root.findViewById(R.id.services_tile);

      // The tile is disabled before routing, so a second tap in the same frame is ignored.
      // onNavigationClick and onResume decide when it is enabled again.
      View.OnClickListener onClickListener = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            v.setEnabled(false);
            ScanFragment.this.onNavigationClick(v);
         }
      };
      this.readCodesTileLayout.setOnClickListener((v) -> {
         onReadCodesClick(v);
      });
      this.readCodesTile.setOnClickListener((v) -> {
         onClearCodesClick(v);
      });
      this.savedReportsTile.setOnClickListener(onClickListener);
      this.freezeFrameTile.setOnClickListener(onClickListener);
      this.smogCheckTile.setOnClickListener(onClickListener);
      this.mode6Tile.setOnClickListener(onClickListener);
      this.milStatusTile.setOnClickListener(onClickListener);
      this.vehicleInfoTile.setOnClickListener(onClickListener);
      this.servicesTile.setOnClickListener(onClickListener);
   }

   /**
    * Times are in whole seconds, since currentTimeMillis is divided by 1000 to match the stored
    * reminder time. Unlike updateMenuItemEnabled, ConnectionManager.getInstance() is used here
    * without a null check.
    */
   private void showRatingReminder2() {
      long now = System.currentTimeMillis() / 1000L;
      long timeDifference = now - VehicleSettings.getInstance().getRatingReminderTime();
      LvmLogger.debugTrace("TIPS: time difference: " + timeDifference);
      LvmLogger.debugTrace(String.format("TIPS: isBtConnected() %s, showRatingReminder() %s,hasBeenAskedToRate() %s, hasRatingBeenDelayed() %s", ConnectionManager.getInstance().isConnectionAlive(), VehicleSettings.getInstance().isRatingReminderShown(), VehicleSettings.getInstance().isAskedToRate(), VehicleSettings.getInstance().isRatingDelayed()));
      // The default case needs all four: no live connection, the reminder flag set, not yet asked
      // to rate, and not delayed.
      boolean shouldShowDefault = !ConnectionManager.getInstance().isConnectionAlive() && VehicleSettings.getInstance().isRatingReminderShown() && !VehicleSettings.getInstance().isAskedToRate() && !VehicleSettings.getInstance().isRatingDelayed();
      // 604800 seconds is seven days. Example: delayed, with the reminder stored 700000 seconds
      // ago, gives 700000 > 604800, so the dialog is shown. At 600000 seconds it is not.
      boolean isRateTimeDelayed = VehicleSettings.getInstance().isRatingDelayed() && timeDifference > 604800L;
      if (shouldShowDefault || isRateTimeDelayed) {
         LvmLogger.debugTrace("Presenting rating reminder");
         String[] choices = new String[]{"Sure, I'll Help", "No, MiraVik is my secret!", "Remind me later"};
         BDDialogFragment dialog = BDDialogFragment.createWithStrings("Love MiraVik? Leave a review!", "Great ratings and reviews keep us motivated to bring even more amazing features to your MiraVik", choices);
         dialog.show(this.getActivity().getSupportFragmentManager(), "REMINDER");
      }

   }

   /**
    * The icon is chosen from the torch state read before the toggle, so it shows the new state:
    * pressed icon when turning on, plain icon when turning off.
    */
   private void toggleFlashlight(MenuItem item) {
      if (Flashlight.isTorchOn()) {
         LvmLogger.debugTrace("Turning off flashlight");
         item.setIcon(R.drawable.ic_menu_flashlight);
         Flashlight.turnTorchOff();
      } else {
         LvmLogger.debugTrace("Turning on flashlight");
         item.setIcon(R.drawable.ic_menu_flashlight_pressed);
         Flashlight.turnTorchOn();
      }

   }

   /**
    * Not cancelable, so only OK can close it, and only OK clears accessDialogShown. A repeated
    * denied or expired event while it is open returns early.
    */
   public void showAccessDeniedDialog() {
      if (this.accessDialogShown) {
         return;
      }

      Builder builder = new Builder(this.getContext(), R.style.AlertDialogCustom);
      builder.setTitle("Permission Required");
      builder.setMessage("This account does not have permission to use MiraVik Max devices. Please contact support@scanner.example");
      builder.setCancelable(false);
      builder.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            ScanFragment.this.accessDialogShown = false;
         }
      });
      AlertDialog alert = builder.create();
      alert.show();
      this.accessDialogShown = true;
   }

   /**
    * Same guard and flag as the denied dialog, so whichever access dialog opens first blocks the
    * other until it is dismissed.
    */
   public void showAccessExpiredDialog() {
      if (this.accessDialogShown) {
         return;
      }

      Builder builder = new Builder(this.getContext(), R.style.AlertDialogCustom);
      builder.setTitle("Scan Access Expired");
      builder.setMessage("Please connect to the internet to refresh your access");
      builder.setCancelable(false);
      builder.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            ScanFragment.this.accessDialogShown = false;
         }
      });
      AlertDialog alert = builder.create();
      alert.show();
      this.accessDialogShown = true;
   }

   /**
    * Despite the name, it shows a one-time welcome dialog after a new sign-in. The flag is cleared
    * right after the dialog is shown, so later onResume calls skip it.
    */
   public void showRatingReminderIfNeeded() {
      if (VehicleSettings.getInstance().isNewUserSignIn()) {
         Builder builder = new Builder(this.getContext(), R.style.AlertDialogCustom);
         builder.setTitle(this.getString(R.string.welcome));
         builder.setMessage(this.getString(R.string.signIn));
         builder.setCancelable(true);
         builder.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               dialog.cancel();
            }
         });
         AlertDialog alert = builder.create();
         alert.show();
         VehicleSettings.getInstance().setNewUserSignIn(false);
      }

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setHasOptionsMenu(true);
      // Orientation 1 is ActivityInfo.SCREEN_ORIENTATION_PORTRAIT.
      this.getActivity().setRequestedOrientation(1);
      // Scoped to this fragment through a factory from AppContainer, so the same view model
      // survives configuration changes while the fragment lives.
      this.scanToolViewModel = (new ViewModelProvider(this, AppContainer.instance.createDeviceStateMonitor(ConnectionManager.getInstance(), VehicleSettings.getInstance()))).get(ScanToolViewModel.class);
      Context ctx = this.getActivity().getApplication().getApplicationContext();
      ConnectivityManager connectivityService = ctx.getSystemService(ConnectivityManager.class);
      // Mode 0 is Context.MODE_PRIVATE; the permission store is backed by the "USER_PERMISSIONS"
      // preferences file.
      SharedPreferences sharedPreferences = ctx.getSharedPreferences("USER_PERMISSIONS", 0);
      PermissionPreferences permissions = new PermissionPreferences(sharedPreferences);
      ConnectionStateProvider connectionStateProvider = new ConnectionStateProvider(connectivityService);
      // The view model gets connectivity and stored permissions here, in onCreate, before
      // onCreateView starts observing it.
      this.scanToolViewModel.savePermissions(connectionStateProvider, permissions);
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      // refreshOptionsMenu clears the menu, rebuilds it, sets item 0's enabled state and calls the
      // superclass. The lines below apply the same enable rule again to the passed menu.
      this.refreshOptionsMenu(menu, inflater);
      if ((ConnectionManager.getInstance() == null || !ConnectionManager.getInstance().isConnectionAlive()) && !VehicleSettings.getInstance().isFwFailed()) {
         menu.getItem(0).setEnabled(true);
      } else {
         menu.getItem(0).setEnabled(false);
      }

      // Stores the menu in the field inherited from the base fragment class.
      this.menu = menu;
      super.onCreateOptionsMenu(menu, inflater);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // The base class inflates the layout together with the toolbar scan menu. bindViews must run
      // before any tile is touched, including by onResume.
      this.rootView = super.inflateView(R.menu.toolbar_scan, R.layout.activity_scan, inflater, container, savedInstanceState);

      this.bindViews(this.rootView);

      this.progressBar = (ProgressBar)this.rootView.findViewById(R.id.progress_spinner_scan);
      Observer<ScanToolState> observer = (state) -> {
         this.updateLoading(state);
      };
      // Observing with the view lifecycle owner removes the observer when the view is destroyed,
      // so recreating the view does not stack spinner observers.
      this.scanToolViewModel.getState().observe(this.getViewLifecycleOwner(), observer);
      // One-off events arrive through a separate channel from the state LiveData, so each
      // navigation or dialog event is handled by handleScanEvent rather than replayed as state.
      this.scanToolViewModel.observeUiActionInJava((event) -> {
         this.handleScanEvent(event);
      });
      return this.rootView;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      LvmLogger.debugTrace("Options menu clicked " + item.getItemId());
      int itemId = item.getItemId();
      // Connect and flashlight are consumed and return true; any other id goes to the superclass.
      if (itemId != R.id.menu_connect) {
         if (itemId != R.id.menu_flashlight) {
            return super.onOptionsItemSelected(item);
         }

         this.openFlashlight(item);
      } else {
         this.connect();
      }

      return true;
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   /**
    * Tiles that the click listener disabled on tap are enabled again on return from the started
    * activity. The null checks allow a resume before bindViews has assigned the fields.
    */
   @Override
   public void onResume() {
      super.onResume();
      // re-enable navigation clicks (tiles) that may have been disabled
      if (this.readCodesTileLayout != null) {
         this.readCodesTileLayout.setEnabled(true);
      }
      if (this.readCodesTile != null) {
         this.readCodesTile.setEnabled(true);
      }
      if (this.savedReportsTile != null) {
         this.savedReportsTile.setEnabled(true);
      }
      if (this.freezeFrameTile != null) {
         this.freezeFrameTile.setEnabled(true);
      }
      if (this.mode6Tile != null) {
         this.mode6Tile.setEnabled(true);
      }
      if (this.smogCheckTile != null) {
         this.smogCheckTile.setEnabled(true);
      }
      if (this.milStatusTile != null) {
         this.milStatusTile.setEnabled(true);
      }
      if (this.vehicleInfoTile != null) {
         this.vehicleInfoTile.setEnabled(true);
      }
      if (this.servicesTile != null) {
         this.servicesTile.setEnabled(true);
      }
      // Runs on every resume; the new-sign-in flag makes the welcome dialog appear only once.
      this.showRatingReminderIfNeeded();
   }

   /**
    * A fresh receiver is created and registered on each start, and onStop unregisters that same
    * instance. Any exception from showMotd is recorded instead of escaping onReceive.
    */
   @Override
   public void onStart() {
      VehicleManager.getOrCreateInstance();
      this.tipsReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            LvmLogger.debugTrace("TIPS: Show Tips Scan");

            try {
               ScanFragment.this.showMotd();
            } catch (Exception e) {
               CrashlyticsLogger.recordException(e);
            }

         }
      };
      LocalBroadcastManager.getInstance(BDApplication.getAppContext()).registerReceiver(this.tipsReceiver, new IntentFilter("show-tips"));
      VehicleManager.getOrCreateInstance().addListener(this);
      super.onStart();
   }

   /**
    * Unregisters the receiver and removes the listener added in onStart, so a stopped fragment
    * gets no tips broadcasts or vehicle callbacks.
    */
   @Override
   public void onStop() {
      LocalBroadcastManager.getInstance(BDApplication.getAppContext()).unregisterReceiver(this.tipsReceiver);
      VehicleManager.getOrCreateInstance().removeListener(this);
      super.onStop();
   }

   /**
    * When the fragment becomes visible, for example in a pager, it locks the host to portrait
    * again. getActivity can be null if the hint arrives while the fragment is detached.
    */
   @Override
   public void setUserVisibleHint(boolean isVisibleToUser) {
      super.setUserVisibleHint(isVisibleToUser);
      if (isVisibleToUser) {
         Activity activity = this.getActivity();
         if (activity != null) {
            activity.setRequestedOrientation(1);
         }
      }
   }

   /**
    * Reached directly from onNavigationClick, or after the confirmation dialog, with the tapped
    * tile's id. Read and clear ids leave targetActivity null because the view model path handles
    * them. An unknown id logs an error and returns without navigating.
    */
   @Override
   protected void onConfirmAction(int buttonId) {
      BDApplication application = (BDApplication) getActivity().getApplication();
      View tile = rootView.findViewById(buttonId);

      Class<?> targetActivity = null;
      switch (buttonId) {
         case R.id.scan_read_codes_layout:
            break;
         case R.id.scan_clear_codes_layout:
            break;
         case R.id.saved_reports_layout:
            VehicleQueryBuilder.logButtonPress("saved_reports_button");
            LvmLogger.debugTrace("Selected RepairReportsActivity button");
            targetActivity = ReportsActivity.class;
            break;
         case R.id.freeze_frame_tile:
            VehicleQueryBuilder.logButtonPress("freeze_frame_button");
            LvmLogger.debugTrace("Selected FreezeFrameActivity button");
            targetActivity = FreezeFrameActivity.class;
            break;
         case R.id.smog_check_tile:
            VehicleQueryBuilder.logButtonPress("smog_check_button");
            LvmLogger.debugTrace("Selected SmogCheckActivity button");
            targetActivity = SmogCheckActivity.class;
            break;
         case R.id.mode_6_tile:
            VehicleQueryBuilder.logButtonPress("mode_6_button");
            LvmLogger.debugTrace("Selected ModeSixActivity button");
            targetActivity = ModeSixActivity.class;
            break;
         case R.id.mil_status_tile:
            VehicleQueryBuilder.logButtonPress("mil_status_button");
            LvmLogger.debugTrace("Selected MilStatusActivity button");
            targetActivity = MilStatusActivity.class;
            break;
         case R.id.vehicle_info_tile:
            VehicleQueryBuilder.logButtonPress("vehicle_info_button");
            LvmLogger.debugTrace("Selected VehicleInfoActivity button");
            targetActivity = VehicleInfoActivity.class;
            break;
         case R.id.services_tile:
            LvmLogger.debugTrace("Selected Services button");
            VehicleQueryBuilder.logButtonPress("services_button");
            targetActivity = ServiceActivity.class;
            break;
         default:
            LvmLogger.logError("No navigation corresponds to choice");
            return;
      }
      if (targetActivity != null) {
         Intent intent = new Intent(this.getActivity(), targetActivity);
         LvmLogger.debugTrace("Starting intent with activity: " + targetActivity);
         this.startActivity(intent);
      }
   }
}
