/*
 * Sets up the process-wide state that other code reads through static getters: the application
 * context, shared preferences, the Bluetooth controller, the scanner instance and the scanning
 * flag. onCreate initializes Firebase and stores the context and preferences. It then asks
 * AppContainer to initialize, passing a callback that leads through initializeAsync and the signup
 * repository's launch handling to initializeApp. initializeApp configures vehicle settings, the
 * customer id, locale-based features, chat, Realm, remote config and Pendo. The scanner and
 * Bluetooth controller are created on first request, and cancel drops the scanner so the next
 * request builds a new one.
 */
package com.sybedor.miravik;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import compat.DisplayCutoutHelper;
import di.AppComponent;
import app.bluetooth.logging.BluetoothConnectionLogger;
import app.miravik.reports.AppContainer;
import app.lifecycle.ForegroundTracker;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.sybedor.miravik.utils.AppPreferences;
import com.sybedor.miravik.utils.FileLogger;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.vehicle.VehicleSettings;
import com.sybedor.core.interfaces.IScannerInstance;

import io.realm.Realm;

import java.util.HashSet;

import kotlin.Unit;

import sdk.pendo.io.Pendo;

import zendesk.chat.Chat;

public class BDApplication extends MultiDexApplication {

    /**
     * Set in onCreate to the wall-clock time in milliseconds at which the application started.
     */
    public static long startTime;
    private static Context appContext;
    private static BDApplication instance;
    /**
     * Created on the first getBluetoothController call and kept for the life of the process after
     * that.
     */
    private static BluetoothController btController;
    private static boolean scanning;
    private static SharedPreferences prefs;
    /**
     * Assigned only in initializeApp, so setScanning needs that step to have run first.
     */
    private static BluetoothConnectionLogger logger;
    /**
     * Cached by getScannerInstance; resetScanner and cancel set it back to null.
     */
    static IScannerInstance scannerInstance;
    /**
     * Changed only through setActive, so it stays false until something calls it.
     */
    private boolean active = false;

    public static void resetScanner() {
        scannerInstance = null;
    }

    /**
     * Ends the running trouble-code scan or clear: the flag drops and the next
     * getScannerInstance builds a new scanner.
     */
    public static void cancel() {
        setScanning(false);
        resetScanner();
    }

    public static BluetoothController getBluetoothController() {
        if (btController == null) {
            btController = new BluetoothController();
        }
        return btController;
    }

    /**
     * Returns the device's natural orientation rather than its current one, with width holding the
     * display rotation. A mismatch between rotation and configuration means the natural
     * orientation is landscape. Example: a phone turned sideways has ROTATION_90 and a landscape
     * configuration, so it returns portrait. A tablet at ROTATION_0 in landscape returns
     * landscape.
     */
    public static int getOrientation() {
        WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = appContext.getResources().getConfiguration();
        int width = windowManager.getDefaultDisplay().getRotation();

        if (((width == Surface.ROTATION_0 || width == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
                ((width == Surface.ROTATION_90 || width == Surface.ROTATION_270) &&
                        config.orientation == Configuration.ORIENTATION_PORTRAIT)) {

            return Configuration.ORIENTATION_LANDSCAPE;
        }

        return Configuration.ORIENTATION_PORTRAIT;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Resources getAppResources() {
        return appContext.getResources();
    }

    public static boolean isScanning() {
        return scanning;
    }

    /**
     * Shows a string resource as a toast on the main thread; longDuration picks Toast.LENGTH_LONG.
     */
    public static void showToast(final int resId, final boolean longDuration) {
        // Posting to the main looper lets callers on background threads show a toast.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, resId,
                longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }

    public static BDApplication getInstance() {
        return instance;
    }

    public static IScannerInstance getScannerInstance() {
        if (scannerInstance == null) {
            scannerInstance = AppComponent.getInstance().getScanner();
        }

        return scannerInstance;
    }

    /**
     * True when the current configuration orientation equals the natural orientation from
     * getOrientation. Examples are a phone held upright, or a landscape-natural tablet held in
     * landscape.
     */
    public static boolean isOrientationMatching() {
        Configuration config = appContext.getResources().getConfiguration();
        int desiredOrientation = getOrientation();
        return config.orientation == desiredOrientation;
    }

    public static boolean isLandscape() {
        // getOrientation returns only the portrait or landscape constant, and 2 is
        // Configuration.ORIENTATION_LANDSCAPE. So this is true for landscape-natural devices
        // whatever their current rotation.
        return getOrientation() == 2;
    }

    public static boolean isTablet() {
        // Masks out the size bits of screenLayout; only the XLARGE bucket and above count, so
        // devices in the LARGE bucket are not treated as tablets.
        int screenSize = appContext.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        return screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Adapts initializeApp to the Kotlin callback type, which expects a Unit result.
     */
    private Unit runInitializeApp() {
        initializeApp();
        return null;
    }

    private Unit initializeAsync() {
        final BDApplication app = this;

        // The callback handed to the signup repository's handleAppLaunch is what eventually runs
        // initializeApp.
        AppContainer.instance.getSignupExperienceRepository().handleAppLaunch(() -> app.runInitializeApp());

        return null;
    }

    /**
     * Stores the boolean under the preference key identified by the int resource id.
     */
    public static void setIntSetting(int key, boolean value) {
        AppPreferences.getInstance().setBooleanForKeyId(key, value);
    }

    public static void setBooleanSetting(String key, boolean value) {
        AppPreferences.getInstance().setBoolean(key, value);
    }

    /**
     * Depends on onCreate having set prefs, because VehicleSettings.init reads them.
     */
    private void initializeApp() {
        logger = AppContainer.instance.getTroubleCodesStore();
        VehicleSettings.init(prefs);
        VehicleSettings.getInstance().setJustStarted(true);

        if (Utils.isLoggableCountry()) {

            // After a crash on the previous run the selected PID set is emptied; this check
            // happens only in loggable countries.
            if (FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution()) {
                System.out.println("Crashed last time");
                VehicleSettings.getInstance().setSelectedPids(new HashSet());
            }
        } else {
            LvmLogger.logError("NOT A LOGGABLE COUNTRY");
        }

        LvmLogger.debugTrace("BD Core Version: 1.19.204.3");

        // The customer id is replaced with the device's ANDROID_ID when it equals "Unknown",
        // equals the listed fixed value, or starts with the listed prefix.
        if (VehicleSettings.getInstance().getCustomerId().equals("Unknown") || VehicleSettings.getInstance().getCustomerId().equals("A0001974671864") || VehicleSettings.getInstance().getCustomerId().startsWith("A02:00")) {
            VehicleSettings.getInstance().setCustomerId(Settings.Secure.getString(getBaseContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID));
        }

        LvmLogger.debugTrace("Unique ID: " + VehicleSettings.getInstance().getCustomerId());

        if (Utils.isLoggableCountry()) {
            FirebaseCrashlytics.getInstance().setUserId(VehicleSettings.getInstance().getCustomerId());
        }

        String localeValue = Utils.getLocaleValue();
        // Only the US and CA locale values, in any letter case, show the North American features;
        // every other value hides them.
        if (localeValue.equalsIgnoreCase("US") || localeValue.equalsIgnoreCase("CA")) {
            VehicleSettings.getInstance().setHideNorthAmericanFeatures(false);
        } else {
            VehicleSettings.getInstance().setHideNorthAmericanFeatures(true);
        }

        Chat.INSTANCE.init(this, "YOUR_ZENDESK_CHAT_ACCOUNT_KEY");
        Realm.init(this);
        setupRemoteConfig();
        setupPendo();

    }

    /**
     * The trouble-code logger is updated and the change logged before the static flag changes;
     * logger must already be set by initializeApp.
     */
    public static void setScanning(boolean scanning) {
        logger.setScanning(scanning);
        logger.logMessage("isScanning: " + scanning);

        BDApplication.scanning = scanning;
    }

    private void setupPendo() {
        Pendo.PendoOptions options = new Pendo.PendoOptions.Builder()
                .setJetpackComposeBeta(true)
                .build();
        Pendo.setup(this, "YOUR_PENDO_APP_KEY",
                options, null);
    }

    /**
     * Combines fullscreen, hidden navigation and sticky immersive flags, so a swipe brings the
     * system bars back only briefly. From Android P on, the window may also draw into the display
     * cutout along its short edges.
     */
    public void setImmersiveMode(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
// Hide the status bar.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutoutHelper.setCutoutMode(activity.getWindow().getAttributes(),
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Firebase is initialized first so the database and Crashlytics calls below have an app to
        // attach to. setPersistenceEnabled only works before any other use of the database
        // instance.
        FirebaseApp.initializeApp(this);
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        registerActivityLifecycleCallbacks(new ForegroundTracker());

        instance = this;
        startTime = System.currentTimeMillis();

        appContext = this.getApplicationContext();
        FileLogger.init(appContext);

        prefs = getSharedPreferences("MiraVikPreferences", MODE_PRIVATE);
        // AppContainer receives the same preferences before its initialize call runs.
        AppContainer.sharedPreferences = prefs;
        final BDApplication app = this;

        // initializeAsync, and through it initializeApp, runs from the callback passed here rather
        // than directly in onCreate.
        AppContainer.instance.initialize(appContext, () -> app.initializeAsync());
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setupRemoteConfig() {
        FirebaseRemoteConfig instance = AppContainer.instance.getRemoteConfig();
        // A zero minimum fetch interval means a fetch is never skipped because the cached values
        // are recent. Defaults come from the XML resource until fetched values are activated.
        instance.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(0L).build());
        instance.setDefaultsAsync(R.xml.remote_config_defaults);
    }

}
