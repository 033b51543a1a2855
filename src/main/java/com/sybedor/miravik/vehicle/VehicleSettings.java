/*
 * Persists app, sensor and vehicle settings as key-value pairs in one PreferenceStore held in a
 * static field. init must run first: it wraps the given SharedPreferences and creates the
 * singleton, and before that getInstance returns null. Most getters read one key with a fixed
 * default and most setters write straight through, so state lives in the store. Only flagSet and
 * sessionVin live in the object, and they are not persisted. Set-valued entries such as tips, VIN
 * history, repair reviews and recon keys are read as copies, changed, then written back whole.
 */
package com.sybedor.miravik.vehicle;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import callbacks.VehicleInfo;
import app.connection.FirmwareStateProvider;
import app.report.items.ReportAction;
import obd.elm.ElmCommands;
import obd.elm.ObdProtocols;
import preferences.PreferenceStore;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.core.vehicle.Manufacturer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Serves VehicleInfo and FirmwareStateProvider from stored keys. getModel reads the key setVin
 * writes and getVin reads the parent-manufacturer key. getName and getYear read the custom make
 * and year, and isSupported reads the custom-year-model flag. isEnabled reads the new-firmware
 * flag, and getVoltage reads the sensor version number.
 */
public class VehicleSettings implements VehicleInfo, FirmwareStateProvider {

    private static final String VIN_HISTORY = "VIN_HISTORY";
    /**
     * Package-visible so ScanData can prefix the VINs it builds from the custom year and make, and
     * VinInfoManager.getVinRegion can recognise them.
     */
    static final String MANUAL_VIN_PREFIX = "QQ";
    private static final String VIN = "VIN";
    private static final String PREF_IS_CHAT_ACTIVE = "IS_CHAT_ACTIVE";
    private static final String MOTD = "MOTD";
    private static final String MOTD_DATE = "MOTD_DATE";
    private static final String PARENT_MAN = "PARENT_MAN";
    private static final String CUSTOM_VEHICLE_MAN = "CUSTOM_VEHICLE_MAN";
    private static final String CUSTOM_VEHICLE_YEAR = "CUSTOM_VEHICLE_YEAR";
    private static final String ENHANCED_PROTOCOL = "ENHANCED_PROTOCOL";
    private static final String EULA_ACCEPTED = "EULA_ACCEPTED";
    private static final String PREF_IS_LOGGED_IN = "LOGGED_IN";
    private static final String ACTIVE_UNITS = "ACTIVE_UNITS";
    private static final String VIN_MANUALLY_ENTERED = "VIN_MANUALLY_ENTERED";
    private static final String SENSOR_MAC_ADDRESS = "SENSOR_MAC_ADDRESS";
    private static final String MISSING_DEFINITION_VINS = "MISSING_DEFINITION_VINS";
    private static final String LAST_CONNECT_VEHICLE_VIN = "LAST_CONNECT_VEHICLE_VIN";
    private static final String LAST_CONNECT_VEHICLE_MAKE = "LAST_CONNECT_VEHICLE_MAKE";
    private static final String LAST_CONNECT_VEHICLE_MODEL = "LAST_CONNECT_VEHICLE_MODEL";
    private static final String LAST_CONNECT_VEHICLE_YEAR = "LAST_CONNECT_VEHICLE_YEAR";
    private static final String LAST_CONNECT_WAS_BLE = "LAST_CONNECT_WAS_BLE";
    private static final String CUSTOM_YEAR_MODEL_SET = "CUSTOM_YEAR_MODEL_SET";
    private static final String HIDE_NORTH_AMERICAN_FEATURES = "HIDE_NORTH_AMERICAN_FEATURES";
    private static final String SHOW_TIPS = "SHOW_TIPS";
    private static final String COMMUNITY_OPT_OUT = "COMMUNITY_OPT_OUT";
    private static final String TIPS_SHOWN = "TIPS_SHOWN";
    private static final String REPAIR_REPORT_REVIEWS = "REPAIR_REPORT_REVIEWS";
    private static final String DISPLAYED_INITIAL_PROMPT = "DISPLAYED_INITIAL_PROMPT";
    private static final String NEVER_PAIRED = "NEVER_PAIRED";
    private static final String FIRST_TIME_LOADED = "FIRST_TIME_LOADED";
    private static final String HAS_BEEN_ASKED_TO_RATE = "HAS_BEEN_ASKED_TO_RATE";
    private static final String FLAG_KEEP_SCREEN_ON = "FLAG_KEEP_SCREEN_ON";
    private static final String OBD2_PROTOCOL = "OBD2_PROTOCOL";
    private static final String RATING_REMINDER = "RATING_REMINDER";
    private static final String RATING_DELAYED = "RATING_DELAYED";
    private static final String RATING_REMINDER_TIME = "RATING_REMINDER_TIME";
    private static final String RECON_KEY = "RECON_KEY";
    private static final String SINGLE_PIDS_LANDSCAPE = "SINGLE_PIDS_LANDSCAPE";
    private static final String COMMON_SHOWN = "COMMON_SHOWN";
    private static final String ACCOUNT_SIGNUP_OFFERED = "ACCOUNT_SIGNUP_OFFERED";
    /**
     * Per-vehicle review sets are stored under this prefix with getModel() appended, i.e.
     * REPAIR_REPORT_REVIEWS_FOR_VIN_ followed by the stored VIN.
     */
    private static final String REPAIR_REPORT_REVIEWS_FOR_VIN = REPAIR_REPORT_REVIEWS + "_FOR_VIN_";
    private static final String JUST_STARTED = "JUST_STARTED";
    private static final String NEW_USER_SIGN_IN = "NEW_USER_SIGN_IN";
    private static final String SELECTED_PIDS = "SELECTED_PIDS";
    /**
     * These three prefixes are joined with a codes string and an ECU address to key one saved
     * report action; getReportAction and saveReportAction share the scheme.
     */
    private static final String REPORT_ACTION = "ACTION";
    private static final String REPORT_DATE = "DATE";
    private static final String FIX = "FIX";
    private static final String LAST_CONNECT_FIRMWARE_VERSION = "LAST_CONNECT_FIRMWARE_VERSION";
    private static final String USE_NEW_FW = "USE_NEW_FW";
    private static final String UPDATE_STATE = "UPDATE_STATE";
    private static final String SENSOR_VERSION = "SENSOR_VERSION";
    private static final String SENSOR_VERSION_NUMBER = "SENSOR_VERSION_NUMBER";
    private static final String SALESMAN_SHOWN = "SALESMAN_SHOWN";
    private static final String MOTD_SHOWN = "MOTD_SHOWN";
    private static final String SUPPORTED_FF_PIDS = "SUPPORTED_FF_PIDS";
    private static final String SUPPORTED_PIDS = "SUPPORTED_PIDS";
    private static final String SUPPORTED_M6_PIDS = "SUPPORTED_M6_PIDS";
    private static final String CUSTOMER_ID = "CUSTOMER_ID";
    private static final String FW_FAILED = "FW_FAILED";
    private static final String FIRMWARE_UPDATE_PENDING = "FIRMWARE_UPDATE_PENDING";
    /**
     * Static so init can install it before the singleton exists; every accessor reads through it,
     * so nothing works before init.
     */
    private static PreferenceStore prefs;
    private static VehicleSettings instance;
    /**
     * In memory only, like sessionVin: it is back at its default whenever a new instance is
     * created.
     */
    private boolean flagSet = false;
    private String sessionVin = "";

    /**
     * A second call swaps the store but keeps the existing instance, which then reads the new
     * store through the static field.
     */
    public static VehicleSettings init(SharedPreferences pref) {
        prefs = new PreferenceStore(pref);
        return getInstance();
    }

    /**
     * An unset protocol reads as 0, so this is false until setObd2Protocol stores an id above 5.
     * Before init, getInstance is null and this throws NullPointerException.
     */
    public static boolean isHighProtocol() {
        return VehicleSettings.getInstance().getObd2Protocol() > 5;
    }

    /**
     * These wrappers add nothing to the store calls; several methods below call prefs directly
     * with the same result.
     */
    private void putInt(String key, int val) {
        prefs.putInt(key, val);
    }

    private void putLong(String key, long val) {
        prefs.putLong(key, val);
    }

    private void putBoolean(String key, Boolean val) {
        prefs.putBoolean(key, val);
    }

    private void putFloat(String key, Float val) {
        prefs.putFloat(key, val);
    }

    private void putString(String key, String val) {
        prefs.putString(key, val);
    }

    private void putStringSet(String key, Set val) {
        prefs.putStringSet(key, val);
    }

    /**
     * Copies into a new set so callers can add or clear entries without changing the set the store
     * returned; a missing key yields an empty set.
     */
    private HashSet getTipsShown() {
        HashSet set = new HashSet();
        set.addAll(prefs.getStringSet(TIPS_SHOWN, new HashSet()));
        return set;
    }

    /**
     * Same copy-on-read as getTipsShown, so changes to the history persist only when written back.
     */
    private HashSet getVinHistory() {
        HashSet set = new HashSet();
        set.addAll(prefs.getStringSet(VIN_HISTORY, new HashSet()));
        return set;
    }

    /**
     * Afterwards getYear returns 0, getName returns "NOT SET" and getModel returns "UNKNOWN",
     * since setVin upper-cases. ScanData's equalsIgnoreCase("Unknown") still matches, but its year
     * check fails, so no manual VIN is built.
     */
    public static void resetVehicle() {
        getInstance().setParentManufacturer(Manufacturer.UNKNOWN.name());
        getInstance().setCustomYearModelSet(false);
        getInstance().setCustomVehicleYear(0);
        getInstance().setCustomVehicleMake("NOT SET");
        getInstance().setVin("Unknown");
    }

    /**
     * Created lazily, and only once prefs exists. Before init this returns null, and callers that
     * chain a method on it throw.
     */
    public static VehicleSettings getInstance() {

        if (instance == null && prefs != null) {
            instance = new VehicleSettings();
        }

        return instance;
    }

    public String getLastConnectVehicleMake() {
        return prefs.getString(LAST_CONNECT_VEHICLE_MAKE, "");
    }

    public void setCommonShown(boolean enable) {
        putBoolean(COMMON_SHOWN, enable);
    }

    public boolean isRatingReminderShown() {
        return prefs.getBoolean(RATING_REMINDER, false);
    }

    public String getLastConnectVehicleModel() {
        return prefs.getString(LAST_CONNECT_VEHICLE_MODEL, "");
    }

    public void setCustomVehicleMake(String vehicle) {
        putString(CUSTOM_VEHICLE_MAN, vehicle);
    }

    public int getLastConnectVehicleYear() {
        return prefs.getInt(LAST_CONNECT_VEHICLE_YEAR, 0);
    }

    public void setCustomVehicleYear(int year) {
        putInt(CUSTOM_VEHICLE_YEAR, year);
    }

    public boolean isLastConnectWasBle() {
        return prefs.getBoolean(LAST_CONNECT_WAS_BLE, false);
    }

    public void setCustomYearModelSet(boolean set) {
        putBoolean(CUSTOM_YEAR_MODEL_SET, set);
    }

    /**
     * The default's first line matches getMotdDate's default and is followed by a title line and a
     * body line.
     */
    public String getMotd() {
        return prefs.getString(MOTD, "1986-02-23\nWelcome\nWelcome to ScanPal!");
    }

    public void setDisplayedInitialPrompt(boolean displayed) {
        LvmLogger.debugTrace("Displayed Location Permission Request: " + Boolean.toString(displayed));

        putBoolean(DISPLAYED_INITIAL_PROMPT, displayed);
    }

    public String getMotdDate() {
        return prefs.getString(MOTD_DATE, "1986-02-23");
    }

    /**
     * A null manufacturer is ignored and the old value kept; what is stored is man.getValue(), not
     * the name.
     */
    public void setEnhancedProtocol(Manufacturer man) {
        if (man != null) {
            LvmLogger.debugTrace("Setting Enhanced Diagnostics Protocol: " + man.name());
            putInt(ENHANCED_PROTOCOL, man.getValue());
        }
    }

    public int getObd2Protocol() {
        return prefs.getInt(OBD2_PROTOCOL, 0);
    }

    public void setEulaAccepted(boolean accepted) {
        LvmLogger.debugTrace("setEulaAccepted: " + Boolean.toString(accepted));

        putBoolean(EULA_ACCEPTED, accepted);
    }

    /**
     * Missing keys read as "" here; getStringOrNull reads the same way but returns null, so
     * callers can tell unset from empty.
     */
    public String getStringValue(String key) {
        return prefs.getString(key, "");
    }

    public void setFwFailed(boolean failed) {
        putBoolean(FW_FAILED, failed);
    }

    public String getSessionVin() {
        return sessionVin;
    }

    public void setFirstTimeLoaded(boolean first) {
        LvmLogger.debugTrace("Setting first time loaded: " + Boolean.toString(first));

        putBoolean(FIRST_TIME_LOADED, first);
    }

    public String getStringOrNull(String key) {
        return prefs.getString(key, null);
    }

    public void setHasBeenAskedToRate(boolean asked) {
        putBoolean(HAS_BEEN_ASKED_TO_RATE, asked);
    }

    /**
     * Keyed by getModel(), the value setVin last stored, so a different vehicle sees a different
     * set; the result is a copy.
     */
    public HashSet getRepairReportReviews() {
        HashSet hashRet = new HashSet();

        hashRet.addAll(prefs.getStringSet(REPAIR_REPORT_REVIEWS_FOR_VIN + getModel(), new HashSet<String>()));
        return hashRet;
    }

    public void setChatActive(boolean isChatActive) {
        putBoolean(PREF_IS_CHAT_ACTIVE, isChatActive);

        LvmLogger.debugTrace("Chat active: " + isChatActive);
    }

    /**
     * Returns a copy; changes persist only through setSelectedPids.
     */
    public Set getSelectedPids() {
        Set hashRet = new HashSet();

        hashRet.addAll(prefs.getStringSet(SELECTED_PIDS, new HashSet<String>()));
        return hashRet;
    }

    public void setJustStarted(boolean justStarted) {
        putBoolean(JUST_STARTED, justStarted);
    }

    /**
     * Unset reads as "Unknown"; hasNoSensor checks the same key with a null default to tell
     * unpaired from stored.
     */
    public String getSensorMacAddress() {
        return prefs.getString(SENSOR_MAC_ADDRESS, "Unknown");
    }

    public void setKeepScreenOn(boolean enable) {
        putBoolean(FLAG_KEEP_SCREEN_ON, enable);
    }

    public String getSensorVersion() {
        return prefs.getString(SENSOR_VERSION, "Unknown");
    }

    /**
     * Narrowed to float on write and widened on read, so 1.3 comes back from
     * getLastConnectFirmwareVersion as about 1.2999999523.
     */
    public void setLastConnectFirmwareVersion(double version) {
        putFloat(LAST_CONNECT_FIRMWARE_VERSION, (float) version);
    }

    /**
     * The three supported-PID getters default to null, so null means never recorded while "" means
     * recorded as empty.
     */
    public String getSupportedFfPids() {
        return prefs.getString(SUPPORTED_FF_PIDS, null);
    }

    public void setLastConnectVehicleVin(String vin) {
        putString(LAST_CONNECT_VEHICLE_VIN, vin);
    }

    public String getSupportedM6Pids() {
        return prefs.getString(SUPPORTED_M6_PIDS, null);
    }

    public void setLastConnectVehicleMake(String vehicleMake) {
        putString(LAST_CONNECT_VEHICLE_MAKE, vehicleMake);
    }

    public String getSupportedPids() {
        return prefs.getString(SUPPORTED_PIDS, null);
    }

    public void setLastConnectVehicleModel(String vehicleModel) {
        putString(LAST_CONNECT_VEHICLE_MODEL, vehicleModel);
    }

    /**
     * Unset reads as the current time in seconds (millis / 1000), so a caller comparing it with
     * now sees no time elapsed.
     */
    public long getRatingReminderTime() {
        return prefs.getLong(RATING_REMINDER_TIME, System.currentTimeMillis() / 1000);
    }

    public void setLastConnectVehicleYear(int connectVehicleYear) {
        putInt(LAST_CONNECT_VEHICLE_YEAR, connectVehicleYear);
    }

    public void setLastConnectWasBle(boolean wasBle) {
        putBoolean(LAST_CONNECT_WAS_BLE, wasBle);
    }

    /**
     * Values written by setCustomerId carry an "A" prefix; unset reads "Unknown".
     */
    public String getCustomerId() {
        return prefs.getString(CUSTOMER_ID, "Unknown");
    }

    public void setMotd(String motd) {
        putString(MOTD, motd);
    }

    public int getUpdateState() {
        return prefs.getInt(UPDATE_STATE, 0);
    }

    public void setMotdDate(String motdDate) {
        putString(MOTD_DATE, motdDate);
    }

    /**
     * Sorted in natural String order, where digits and uppercase letters come before lowercase:
     * {"b2", "A1", "3C"} gives ["3C", "A1", "b2"].
     */
    public String[] getVinHistoryArray() {
        HashSet<String> vinSet = getVinHistory();
        ArrayList<String> vins = new ArrayList();
        vins.addAll(vinSet);
        Collections.sort(vins);
        return vins.toArray(new String[vins.size()]);
    }

    public void setMotdShown(boolean shown) {
        putBoolean(MOTD_SHOWN, shown);
    }

    public void setNeverPaired(boolean np) {
        LvmLogger.debugTrace("setNeverPaired: " + Boolean.toString(np));

        putBoolean(NEVER_PAIRED, np);
    }

    public boolean isAskedToRate() {
        return prefs.getBoolean(HAS_BEEN_ASKED_TO_RATE, false);
    }

    public void setHideNorthAmericanFeatures(boolean hide) {
        putBoolean(HIDE_NORTH_AMERICAN_FEATURES, hide);
    }

    public boolean isCommonShown() {
        return prefs.getBoolean(COMMON_SHOWN, false);
    }

    /**
     * Only the log line resolves the id to a name; the int is stored unchanged.
     */
    public void setObd2Protocol(int proto) {
        LvmLogger.debugTrace("setObd2Protocol: " + ObdProtocols.protocolNameFromId(proto));

        putInt(OBD2_PROTOCOL, proto);
    }

    public boolean isDisplayedInitialPrompt() {
        return prefs.getBoolean(DISPLAYED_INITIAL_PROMPT, false);
    }

    /**
     * Held in memory only and not persisted.
     */
    public void setFlagSet(boolean set) {
        flagSet = set;
    }

    @Override
    public double getVoltage() {
        // Starts at 0 and is returned as 0.0 whenever the float read fails, including the call
        // that migrates an old int value; later calls read the migrated float.
        float currVolts = 0.f;
        try {
            currVolts = prefs.getFloat(SENSOR_VERSION_NUMBER, 0.f);
        } catch (java.lang.ClassCastException ex) {
            if (!getSensorVersion().equals("")) {
                LvmLogger.debugLog("******Old \tentry had ID of " + getSensorVersion());
            }
            // Older versions stored the number as an int; convert it and store it as a float
            int oldVersion = prefs.getInt(SENSOR_VERSION_NUMBER, 0);
            if (oldVersion != 0) {
                // The first digit becomes the whole part and the next two the fraction: 215 gives
                // "2.15" and 1234 gives "1.23", and digits past the third are dropped.
                float converted =
                        Float.parseFloat(Integer.toString(oldVersion).substring(0, 1)
                                + "." + Integer.toString(oldVersion).substring(1, 3));
                // The int entry is removed first so the key can be rewritten as a float.
                prefs.remove(SENSOR_VERSION_NUMBER);
                setSensorVersionNumber(converted);
            }
        } catch (NumberFormatException ex) {
            LvmLogger.debugTrace("The stored value was "
                    + prefs.getString(SENSOR_VERSION_NUMBER, "<NOT SET>"));
            LvmLogger.debugTrace(ex.getMessage());
        }
        // Rounds to two decimals through text. Locale.US keeps '.' as the separator so parseDouble
        // accepts it, e.g. 2.149999 gives "2.15" and then 2.15.
        return Double.parseDouble(String.format(Locale.US, "%.2f", currVolts));
    }

    public boolean isFwFailed() {
        return prefs.getBoolean(FW_FAILED, false);
    }

    // Set when a firmware update starts and cleared when it completes, so an update cut off
    // part-way is still marked pending on the next visit.
    public boolean isFirmwareUpdatePending() {
        return prefs.getBoolean(FIRMWARE_UPDATE_PENDING, false);
    }

    public void setFirmwareUpdatePending(boolean pending) {
        putBoolean(FIRMWARE_UPDATE_PENDING, pending);
    }

    // The BLE sensors take the "jk" command prefix; the classic Bluetooth sensors take "AT".
    public boolean usesJkCommands() {
        return isLastConnectWasBle();
    }

    public void setSessionVin(String vin) {
        sessionVin = vin;
    }

    /**
     * Asks VehicleManager rather than reading the stored parent manufacturer.
     */
    @Override
    public Manufacturer getManufacturer() {
        return VehicleManager.getOrCreateInstance().getManufacturer();
    }

    public boolean isJustStarted() {
        return prefs.getBoolean(JUST_STARTED, false);
    }

    public void setRatingDelayed(boolean delayed) {
        putBoolean(RATING_DELAYED, delayed);
    }

    /**
     * Reads the key setParentManufacturer writes, not the VIN key; resetVehicle leaves it at
     * Manufacturer.UNKNOWN's name.
     */
    @Override
    public String getVin() {
        return prefs.getString(PARENT_MAN, "Unknown");
    }

    /**
     * Unlike most flags here, this defaults to true when never set.
     */
    public boolean isMotdShown() {
        return prefs.getBoolean(MOTD_SHOWN, true);
    }

    /**
     * The key is the name immediately followed by the serial number, e.g. "OBD" and "0042" give
     * "OBD0042"; hasReconKey tests the same concatenation.
     */
    public void addReconKey(String name, String serialNumber) {
        Set<String> keys = new HashSet(prefs.getStringSet(RECON_KEY, new HashSet<String>()));
        keys.add(name + serialNumber);
        prefs.putStringSet(RECON_KEY, keys);
    }

    /**
     * Holds the value setVin stores, trimmed and upper-cased; "Unknown" if never set.
     */
    @Override
    public String getModel() {
        return prefs.getString(VIN, "Unknown");
    }

    public boolean isRatingDelayed() {
        return prefs.getBoolean(RATING_DELAYED, false);
    }

    public void setPrefString(String value, String key) {
        putString(key, value);
    }

    @Override
    public boolean isSupported() {
        return prefs.getBoolean(CUSTOM_YEAR_MODEL_SET, false);
    }

    public boolean hasReconKey(String name, String serialNumber) {
        return prefs.getStringSet(RECON_KEY, new HashSet<String>()).contains(name + serialNumber);

    }

    public void setSelectedPids(Set items) {
        putStringSet(SELECTED_PIDS, items);
    }

    @Override
    public String getName() {
        return prefs.getString(CUSTOM_VEHICLE_MAN, "Unknown");
    }

    public boolean isSalesmanShown() {
        return prefs.getBoolean(SALESMAN_SHOWN, false);
    }

    public void setSensorMacAddress(String mac) {
        LvmLogger.debugTrace("MAC Address: " + mac);
        putString(SENSOR_MAC_ADDRESS, mac);
    }

    /**
     * 1996 is returned only when the key was never written; resetVehicle stores 0, so after a
     * reset this returns 0.
     */
    @Override
    public int getYear() {
        return prefs.getInt(CUSTOM_VEHICLE_YEAR, 1996);
    }

    public boolean isAccountSignupOffered() {
        return prefs.getBoolean(ACCOUNT_SIGNUP_OFFERED, false);
    }

    public void setSalesmanShown(boolean shown) {
        putBoolean(SALESMAN_SHOWN, shown);
    }

    @Override
    public boolean isEnabled() {
        return prefs.getBoolean(USE_NEW_FW, false);
    }

    /**
     * An exact, case-sensitive match against a copy of the shown set, equivalent to a contains
     * check.
     */
    public boolean hasTipBeenShown(String key) {
        HashSet tips = getTipsShown();
        for (Object entry : tips) {
            String tipShown = (String) entry;
            if (tipShown.equals(key)) {
                return true;
            }
        }
        return false;
    }

    public void setSensorVersion(String id) {
        putString(SENSOR_VERSION, id);
    }

    public void putStringPref(String key, String value) {
        putString(key, value);
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean(PREF_IS_LOGGED_IN, false);
    }

    public void setSensorVersionNumber(float volts) {
        LvmLogger.debugLog("Setting sensor version number to: " + volts);
        putFloat(SENSOR_VERSION_NUMBER, volts);
    }

    /**
     * The target key uses getModel() at call time, so a review added after setVin changes goes to
     * the new vehicle's set; re-adding an id changes nothing.
     */
    public void addRepairReportReview(String reportId) {
        HashSet set = getRepairReportReviews();
        set.add(reportId);
        prefs.putStringSet(REPAIR_REPORT_REVIEWS_FOR_VIN + getModel(), set);
    }

    /** Remembers a VIN whose repair report came without a code definition. */
    public void addMissingDefinitionVin(String vin) {
        // Copied before adding, then the whole set is written back.
        HashSet set = new HashSet(prefs.getStringSet(MISSING_DEFINITION_VINS, new HashSet<String>()));
        set.add(vin);
        prefs.putStringSet(MISSING_DEFINITION_VINS, set);
    }

    /** True until a sensor has been paired (its MAC address stored). */
    public boolean hasNoSensor() {
        return prefs.getString(SENSOR_MAC_ADDRESS, null) == null;
    }

    public void setNewUserSignIn(boolean is) {
        putBoolean(NEW_USER_SIGN_IN, is);
    }

    /**
     * Removes the stored entry before writing the enlarged copy under the same key.
     */
    public void addTipShown(String key) {
        HashSet tips = getTipsShown();
        prefs.remove(TIPS_SHOWN);
        tips.add(key);
        putStringSet(TIPS_SHOWN, tips);
    }

    public void setRatingReminder(boolean rated) {
        putBoolean(RATING_REMINDER, rated);
    }

    public boolean isHideNorthAmericanFeatures() {
        return prefs.getBoolean(HIDE_NORTH_AMERICAN_FEATURES, false);
    }

    public boolean isEulaAccepted() {
        return prefs.getBoolean(EULA_ACCEPTED, false);
    }

    /**
     * One-way: nothing in this class sets the flag back to false.
     */
    public void setAccountSignupOffered() {
        prefs.putBoolean(ACCOUNT_SIGNUP_OFFERED, true);
    }

    /**
     * Defaults to true and logs each read.
     */
    public boolean shouldShowTips() {
        boolean showTips = prefs.getBoolean(SHOW_TIPS, true);
        LvmLogger.debugTrace("Tips shown: " + showTips);
        return showTips;
    }

    /**
     * True until setFirstTimeLoaded(false) is called.
     */
    public boolean isFirstTimeLoaded() {
        return prefs.getBoolean(FIRST_TIME_LOADED, true);
    }

    public void setSinglePidsLandscape(boolean enable) {
        putBoolean(SINGLE_PIDS_LANDSCAPE, enable);
    }

    /**
     * Writes an empty set instead of removing the key, so hasTipBeenShown returns false for every
     * key afterwards.
     */
    public void clearTipsShown() {
        LvmLogger.debugTrace("CLEARING TIPS");
        HashSet tips = getTipsShown();
        tips.clear();
        putStringSet(TIPS_SHOWN, tips);
    }

    public boolean isActiveUnits() {
        return prefs.getBoolean(ACTIVE_UNITS, true);
    }

    public void setSupportedFfPids(String pidVals) {
        putString(SUPPORTED_FF_PIDS, pidVals);
    }

    /**
     * @return True if network is active
     */
    public boolean isNetworkConnected() {
        // With no active network this returns false rather than dereferencing null.
        ConnectivityManager cm = (ConnectivityManager) BDApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm.getActiveNetworkInfo() == null) {
            return false;
        }
        return cm.getActiveNetworkInfo().isConnected();
    }

    public void setSupportedM6Pids(String pidVals) {
        putString(SUPPORTED_M6_PIDS, pidVals);
    }

    public boolean isNeverPaired() {
        return prefs.getBoolean(NEVER_PAIRED, true);
    }

    public void setSupportedPids(String pidVals) {
        putString(SUPPORTED_PIDS, pidVals);
    }

    /**
     * Defaults to true, so a user counts as opted out until the flag is stored as false.
     */
    public boolean isCommunityOptOut() {
        return prefs.getBoolean(COMMUNITY_OPT_OUT, true);
    }

    public void setRatingReminderTime(long date) {
        putLong(RATING_REMINDER_TIME, date);
    }

    /**
     * Defaults to true and logs on every read.
     */
    public boolean isKeepScreenOn() {
        boolean keepAlivePreferred = prefs.getBoolean(FLAG_KEEP_SCREEN_ON, true);
        LvmLogger.debugTrace("keepAlivePreferred: " + keepAlivePreferred);
        return keepAlivePreferred;
    }

    public void setShowTips(boolean show) {
        putBoolean(SHOW_TIPS, show);
    }

    public boolean isSinglePidsLandscape() {
        return prefs.getBoolean(SINGLE_PIDS_LANDSCAPE, false);
    }

    public void setCustomerId(String id) {
        // "12345" is stored as "A12345"; an id passed in already prefixed gains a second "A".
        id = String.format("A%s", id);
        putString(CUSTOMER_ID, id);
        LvmLogger.debugTrace("Set customer id: " + id);
    }

    public boolean isVinManuallyEntered() {
        return prefs.getBoolean(VIN_MANUALLY_ENTERED, false);
    }

    /**
     * Updates ElmCommands straight away, then persists the flag that isEnabled reads.
     */
    public void setUseNewFw(boolean enable) {
        ElmCommands.setLegacyMode(enable);
        putBoolean(USE_NEW_FW, enable);
    }

    public boolean isFlagSet() {
        return flagSet;
    }

    /**
     * Check WIFI state
     */
    public boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) BDApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return mWifi.isConnected();
    }

    public void setLoggedIn(boolean val) {
        putBoolean(PREF_IS_LOGGED_IN, val);
    }

    public String getAppVersionName() {
        return getAppVersion(true);
    }

    /**
     * Keys join the prefix, codes and ECU address with underscores. Codes "P0300" and address
     * "7E0" read ACTION_P0300_7E0, FIX_P0300_7E0 and DATE_P0300_7E0, and missing parts come back
     * as "".
     */
    public ReportAction getReportAction(String codes, String ecuAddress) {

        return new ReportAction(codes, ecuAddress, prefs.getString(String.format("%s_%s_%s", REPORT_ACTION, codes, ecuAddress), ""),
                prefs.getString(String.format("%s_%s_%s", FIX, codes, ecuAddress), ""),
                prefs.getString(String.format("%s_%s_%s", REPORT_DATE, codes, ecuAddress), ""));
    }

    public void setParentManufacturer(String manufacturer) {
        putString(PARENT_MAN, manufacturer);
    }

    /**
     * Version name "3.1" with code 210 gives "3.1-b210" when withBuild, else "3.1". If the package
     * lookup fails, it logs and returns a fixed fallback string.
     */
    public String getAppVersion(boolean withBuild) {
        try {
            Context context = BDApplication.getAppContext();
            String version = BDApplication.getAppContext().getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;

            int versionCode = BDApplication.getAppContext().getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;

            if (withBuild) {
                return String.format(Locale.US, "%s-b%s", version, versionCode);
            }
            else {
                return String.format(Locale.US, "%s", version);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LvmLogger.logErrorWithThrowable(e.getMessage(), e);
            return "42";
        }
    }

    /**
     * Writes the set back even when the VIN was absent.
     */
    public void removeVinFromHistory(String vin) {
        HashSet<String> vinSet = getVinHistory();
        vinSet.remove(vin);
        prefs.putStringSet(VIN_HISTORY, vinSet);
    }

    /**
     * Uses the same key scheme as getReportAction, so a saved action reads back under the same
     * codes and ECU address.
     */
    public void saveReportAction(ReportAction report) {
        prefs.putString(String.format("%s_%s_%s", REPORT_ACTION, report.codes, report.ecuAddress), report.action);
        prefs.putString(String.format("%s_%s_%s", FIX, report.codes, report.ecuAddress), report.fix);
        prefs.putString(String.format("%s_%s_%s", REPORT_DATE, report.codes, report.ecuAddress), report.date);
    }

    /**
     * vin must be non-null. An empty string is logged and ignored, keeping the old value, and "
     * 1hgcm " is stored as "1HGCM".
     */
    public void setVin(String vin) {
        if (vin.length() != 0) {
            putString(VIN, vin.trim().toUpperCase());
        }
        else {
            LvmLogger.debugTrace("Invalid VIN " + vin + "Length : " + vin.length());
        }
    }

    public double getLastConnectFirmwareVersion() {
        return prefs.getFloat(LAST_CONNECT_FIRMWARE_VERSION, 0.f);
    }

    /**
     * Writes only when the VIN is new, so adding one already present leaves the store untouched.
     */
    public void addVinToHistory(String vin) {
        HashSet<String> vinSet = getVinHistory();
        if (!vinSet.contains(vin)) {
            vinSet.add(vin);
            prefs.putStringSet(VIN_HISTORY, vinSet);
        }
    }

    public void setVinManuallyEntered(boolean enable) {
        LvmLogger.debugTrace("VIN Manually Entered: " + enable);
        putBoolean(VIN_MANUALLY_ENTERED, enable);
    }

    public String getLastConnectVehicleVin() {
        return prefs.getString(LAST_CONNECT_VEHICLE_VIN, "");
    }

    public void setActiveUnits(boolean active) {
        putBoolean(ACTIVE_UNITS, active);
    }

    public boolean isNewUserSignIn() {
        return prefs.getBoolean(NEW_USER_SIGN_IN, false);
    }
}
