/*
 * Builds query strings of vehicle, sensor, device and app details from the shared VehicleSettings
 * instance and other singletons. buildQuery puts the VIN first and appends buildVehicleParams.
 * logReport extends that query with scan code lists when Utils.isLoggableCountry allows it. Button
 * presses flow through logButtonPress to logEvent and then sendEvent under the BUTTON_PRESS
 * category.
 */
package com.sybedor.miravik.utils;

import android.os.Build;

import com.sybedor.miravik.vehicle.VehicleSettings;
import com.sybedor.miravik.vehicle.VinInfoManager;

import connection.ConnectionManager;
import obd.elm.ObdProtocols;

import java.util.Locale;

public abstract class VehicleQueryBuilder {
    public static String buildQuery() {
        VehicleSettings settings = VehicleSettings.getInstance();
        String query = String.format("vin=%s&", settings.getModel());
        query += buildVehicleParams();
        return query;
    }

    /**
     * Each pair is written as key=value followed by "&", except the last one, cvm, so buildQuery's
     * result ends without a separator. Values go in as their String.format text, so a null value
     * appears as "null".
     */
    public static String buildVehicleParams() {
        String sendStringBuilder = "";
        VehicleSettings settings = VehicleSettings.getInstance();
        String vin = settings.getModel();

        sendStringBuilder += String.format("ble=%s&", ConnectionManager.getInstance().isBleDevice() ? "1" : "0");
        sendStringBuilder += String.format("man=%s&", VinInfoManager.getInstance().getManufacturerFromVin(vin));
        sendStringBuilder += String.format("year=%s&", VinInfoManager.getInstance().getModelYearFromVin(vin));
        sendStringBuilder += String.format("obd2=%s&", ObdProtocols.protocolNameFromId(settings.getObd2Protocol()));
        sendStringBuilder += String.format(Locale.US, "sensorfw=%s&", settings.getSensorVersion());
        sendStringBuilder += String.format("deviceMan=%s&", Build.MANUFACTURER.toUpperCase(Locale.US));
        sendStringBuilder += String.format("deviceModel=%s&", Build.MODEL);
        sendStringBuilder += String.format("AndroidCodename=%s&", Build.VERSION.CODENAME);
        sendStringBuilder += String.format(Locale.US, "versionRls=%s&", Build.VERSION.RELEASE);
        sendStringBuilder += String.format(Locale.US, "VERSION=%s&", settings.getAppVersionName());
        sendStringBuilder += String.format("cusID=%s&", settings.getCustomerId());

        sendStringBuilder += String.format("sp=%s&", settings.getSupportedPids());
        // cve is 1 when the VIN was entered by hand, and only then do cvy and cvm carry the year
        // and maker decoded from the VIN; otherwise they read "0" and "NOT SET".
        sendStringBuilder += String.format("cve=%s&", !settings.isVinManuallyEntered() ? "0" : "1");
        sendStringBuilder += String.format("cvy=%s&", settings.isVinManuallyEntered() ? VinInfoManager.getInstance().getModelYearFromVin(vin) : "0");
        sendStringBuilder += String.format("cvm=%s", settings.isVinManuallyEntered() ? VinInfoManager.getInstance().getManufacturerFromVin(vin) : "NOT SET");

        return sendStringBuilder;
    }

    public static void logButtonPress(String buttonName) {
        LvmLogger.debugTrace("Press: " + buttonName);
        // Every press is logged with a value of 0.
        logEvent(buttonName, 0L);
    }

    public static void logEvent(String eventName, Long eventValue) {
        sendEvent("BUTTON_PRESS", eventName, eventValue);
    }

    public static void resetLog() {
    }

    public static void logSensorId() {
        String query = buildQuery();
        query += String.format("&mac=%s", VehicleSettings.getInstance().getSensorMacAddress());
    }

    public static void logPidCount(int count) {
        String query = buildQuery();
        query += String.format("&NumFFPids=%s", count);
    }

    private static void sendEvent(String category, String label, Long value) {
        Utils.isLoggableCountry();
    }

    public static void logReport(String confirmedCodes, String pendingCodes, String permanentCodes, String moduleCodes, String scanType) {
        String query = null;
        if (Utils.isLoggableCountry()) {
            query = buildQuery();
            // The leading "&" joins onto buildQuery's final cvm pair, which has no trailing
            // separator.
            query += String.format("&scanType=%s&", scanType);
            query += String.format("con=%s&", confirmedCodes);
            query += String.format("pen=%s&", pendingCodes);
            query += String.format("prm=%s&", permanentCodes);
            query += String.format("absp=%s", moduleCodes);
            // moduleCodes from AnalyticsReporter is either empty or ends in a dash, so a separator
            // is added before mac. A value already ending in "&" is left alone, so no double
            // separator appears.
            if (!moduleCodes.endsWith("&")) {
                query += "&";
            }
            query += String.format("mac=%s", VehicleSettings.getInstance().getSensorMacAddress());
        }
    }
}
