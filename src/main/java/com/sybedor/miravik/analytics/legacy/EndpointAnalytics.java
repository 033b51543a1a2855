/*
 * Builds JSON analytics events from vehicle settings, connection state, VIN decoding and scan
 * results, then sends them in the background through EventUploader. Most public log methods start
 * from createBaseAnalytics, which supplies the common fields, and then add event-specific fields
 * through the private add helpers. logRepairFeedback and logRepairReport instead assemble their
 * whole object by hand. Every log method ends in submit, which drops null payloads and
 * non-loggable countries, reads the "type" key, and hands the serialized JSON to sendAsync.
 * buildHealthCheck is the exception: it returns its payload instead of sending it. Values come
 * from the VehicleSettings, ConnectionManager and VehicleManager singletons at the moment each
 * method runs, so payloads reflect live state.
 */
package com.sybedor.miravik.analytics.legacy;

import connection.ConnectionManager;

import analytics.events.EventNames;
import analytics.events.EventUploader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;
import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.utils.CrashlyticsLogger;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.ModuleAnalyticsWrapper;
import com.sybedor.miravik.utils.OdometerReader;
import com.sybedor.miravik.utils.SerializationUtils;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.utils.VinDecoder;
import com.sybedor.miravik.vehicle.VehicleManager;
import com.sybedor.miravik.vehicle.VehicleSettings;
import com.sybedor.miravik.vehicle.VinInfoManager;
import com.sybedor.core.interfaces.IEnhancedModule;
import com.sybedor.core.vehicle.EnhancedModule;

import app.report.xml.RepairReport2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds analytics event payloads and submits them.
 */
public class EndpointAnalytics {

    /**
     * Replaced with a fresh EventUploader on the background thread at every send, so it holds only
     * the most recent uploader.
     */
    private EventUploader analyticsSender;
    /**
     * One listener shared by every send; it only logs the outcome, and a failure is also recorded
     * as a non-fatal Crashlytics exception rather than retried.
     */
    EventUploader.ResultHandler submitListener = result -> {
        if (result.succeeded) {
            LvmLogger.logInfo("Analytics submitted.");
        } else {
            LvmLogger.logError("Error submitting analytics: " + result.message + " Result Code: " + result.code);
            // record as a non-fatal exception
            CrashlyticsLogger.recordException(new Exception("Failed sending analytics"));
        }
    };


    /**
     * Returns true when the report has at least one code definition, unless the only definition is
     * one of three placeholder texts. For example, ["Unknown"] gives false, ["Unknown", "Misfire"]
     * gives true (size is 2), and an empty list gives false. The placeholder check applies only
     * when the size is exactly 1.
     */
    private boolean hasUsefulDescription(RepairReport2 repairReport) {
        boolean hasText = false;
        // The first placeholder is the localized MsgNoDefinitions string, so the comparison
        // follows the app's current language; the other two are fixed English literals.
        if (repairReport.getCodeDefinitions().size() == 1 && ((repairReport.getCodeDefinitions().get(0).equals(BDApplication.getInstance().getString(R.string.MsgNoDefinitions)))
                || (repairReport.getCodeDefinitions().get(0).equals("No description available"))
                || (repairReport.getCodeDefinitions().get(0).equals("Unknown")))) {
            hasText = false;
        } else if (repairReport.getCodeDefinitions().size() > 0) {
            hasText = true;
        }
        return hasText;
    }

    /**
     * Serializes the payload on the caller's thread before scheduling, so later changes to the
     * JSONObject do not affect what is sent. The upload itself runs on AsyncTask's shared
     * executor, so callers return immediately and never see the result. Success or failure is
     * reported through submitListener, while errorCallback is passed on to EventUploader
     * unchanged.
     */
    private void sendAsync(Context context, String eventType, JSONObject payload, Consumer<String> errorCallback) {
        final String eventPayload = payload.toString();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    analyticsSender = new EventUploader();
                    LvmLogger.debugTrace("Attempting to send analytics...");
                    analyticsSender.sendEvent(context, eventType, eventPayload, submitListener, errorCallback);
                } catch (Exception e) {
                    LvmLogger.logError(e.getMessage());
                }
            }
        });
    }

    /**
     * Writes the latest odometer reading for the current vehicle (looked up by the VIN stored as
     * the model) under "odo". The (int) cast narrows the reading, so any fractional part is lost;
     * buildHealthCheck later writes its own unnarrowed mileage under the same key.
     */
    private void addOdometer(JSONObject data) {
        try {
            data.put("odo", (int) OdometerReader.getLatestReading(
                    VehicleSettings.getInstance().getModel()));
        } catch (JSONException e) {
            LvmLogger.debugTrace("Error adding odometer value to analytics: " + e.getMessage());
        }
    }

    private void addWifi(JSONObject data) {
        try {
            data.put("wifi", VehicleSettings.getInstance().isWifiConnected());
        } catch (JSONException e) {
            LvmLogger.debugTrace("Error adding wifi boolean to analytics " + e.getMessage());
        }
    }

    /**
     * Adds device and app descriptors plus the three supported-PID values from VehicleSettings.
     * "version" repeats the value createBaseAnalytics already wrote, so the later put simply
     * replaces it with the same source.
     */
    private void addDeviceInfo(JSONObject data) {
        try {
            // The manufacturer is upper-cased with the app's locale here and with the JVM default
            // locale on the next line, so the two fields can differ on locales with special casing
            // rules.
            data.put("deviceMan", Build.MANUFACTURER.toUpperCase(Utils.getLocale()));
            data.put("deviceModel", String.format("%s %s",
                    Build.MANUFACTURER.toUpperCase(Locale.getDefault()), Build.MODEL));

            data.put("version", VehicleSettings.getInstance().getAppVersionName());
            data.put("osversion", String.format("%s %s", Build.VERSION.CODENAME, Build.VERSION.RELEASE));
            data.put("sp", VehicleSettings.getInstance().getSupportedPids());
            data.put("spFF", VehicleSettings.getInstance().getSupportedFfPids());
            data.put("spM6", VehicleSettings.getInstance().getSupportedM6Pids());
        } catch (JSONException e) {
            LvmLogger.logError("Error appending connection data to json object." + e.getMessage());
        }
    }

    /**
     * Pairing history takes priority: a device that was never paired reports "Never Connected"
     * even if a connection check would succeed. Otherwise the result is "Connected" or "Not
     * Connected", depending on whether ConnectionManager reports the link alive.
     */
    private void addConnectionState(final JSONObject data) {
        try {
            String connState = VehicleSettings.getInstance().isNeverPaired() ? "Never Connected" : ConnectionManager.getInstance().isConnectionAlive() ? "Connected" : "Not Connected";
            data.put("state", connState);
        } catch (JSONException e) {
            LvmLogger.logError("Unable to append connection state!!!" + e.getMessage());
        }
    }

    /**
     * Maps caller input onto payload keys: the description goes to "action" and the xmlns argument
     * to "part". A null system becomes an empty string so the key is always present. The vin
     * argument replaces the VIN the base payload took from settings.
     */
    private void addRepairDatabaseInput(JSONObject data, String system, String dtc, String desc, String xmlns, String vin) {
        try {
            data.put("vin", vin);
            data.put("dtc", dtc);
            data.put("system", system == null ? "" : system);
            data.put("action", desc);
            data.put("part", xmlns);
            addOdometer(data);
        } catch (JSONException e) {
            LvmLogger.logError("Error appending repair database input to json object." + e.getMessage());
        }
    }

    /**
     * The odometer is always added, but "pid" is written only when the map is non-null. Each key
     * must be a String; a different key type throws ClassCastException, which the JSONException
     * handler does not catch.
     */
    private void addScanData(JSONObject data, HashMap map) {
        try {
            addOdometer(data);
            JSONObject pidData = new JSONObject();
            if (map != null) {
                Iterator it = map.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    pidData.put((String) pair.getKey(), pair.getValue());
                }
                data.put("pid", pidData);
            }
        } catch (JSONException e) {
            LvmLogger.logError("Error appending scan data to json object." + e.getMessage());
        }
    }

    /**
     * Same copy as in addScanData, but without a null check, so the map must be non-null. An entry
     * whose value is null is dropped by org.json rather than stored as null.
     */
    private void addPidData(JSONObject data, HashMap map) {
        try {
            JSONObject pidData = new JSONObject();

            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                pidData.put((String) pair.getKey(), pair.getValue());
            }

            data.put("pid", pidData);

        } catch (JSONException e) {
            LvmLogger.logError("Error appending scan data to json object." + e.getMessage());
        }
    }

    /**
     * Merges the two module lists with Utils.union and writes the con/pen/prm/ed sections through
     * addModuleResults, alongside the scan type and odometer.
     */
    private void addScanTypeData(JSONObject data, ArrayList peModules, ArrayList fcModules, String scanType) {

        try {
            data.put("scanType", scanType);
            addOdometer(data);
            List<IEnhancedModule> enhancedModules = Utils.union(peModules, fcModules);
            addModuleResults(data, enhancedModules);
        } catch (JSONException e) {
            LvmLogger.logError("Error appending scan data to json object." + e.getMessage());
        }
    }

    /**
     * Both lists must be non-null. Each array is put in its own try, so a failure storing
     * "complete" does not prevent "incomplete" from being written.
     */
    private void addSmogCodes(JSONObject data, ArrayList<String> complete, ArrayList<String> incomplete) {
        JSONArray completeCodes = new JSONArray();
        JSONArray incompleteCodes = new JSONArray();

        for (String complCode : complete) {
            completeCodes.put(complCode);
        }
        for (String incomplCode : incomplete) {
            incompleteCodes.put(incomplCode);
        }
        try {
            data.put("complete", completeCodes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            data.put("incomplete", incompleteCodes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collapses the "Confirmed Code", "Pending Code" and "Permanent Code" modules into one module
     * described as "Emissions" with acronym "OBD". The list is modified in place, so it must be
     * mutable. The merged module is appended at the end even when no module matched; in that case
     * it has empty lists and none of the metadata is copied.
     */
    private void mergeEmissionModules(List<IEnhancedModule> modules) {

        EnhancedModule mergedModule = modules.stream()
                .filter(module -> module.getDescription().equals("Confirmed Code") || module.getDescription().equals("Pending Code") || module.getDescription().equals("Permanent Code"))
                .collect(Collectors.collectingAndThen(Collectors.toList(),
                        list -> {
                            // Codes, descriptions and statuses are concatenated in stream order,
                            // so index i still lines up across the three lists when every source
                            // module's own lists are aligned. For example, Confirmed [P0300]
                            // followed by Pending [P0171, P0420] gives codes [P0300, P0171,
                            // P0420].
                            List<String> codes = new ArrayList<>();
                            List<String> descriptions = new ArrayList<>();
                            List<Boolean> statuses = new ArrayList<>();
                            list.forEach(x -> {
                                codes.addAll(x.getCodeList());
                                descriptions.addAll(x.getDescriptionList());
                                statuses.addAll(x.getStatusList());
                            });
                            EnhancedModule mergedEmissions = new EnhancedModule();
                            mergedEmissions.setDescription("Emissions");
                            mergedEmissions.setAcronym("OBD");
                            mergedEmissions.setCodeList(codes);
                            mergedEmissions.setDescriptionList(descriptions);
                            mergedEmissions.setStatusList(statuses);
                            // Light, bus type, extras, category, request and response data are all
                            // taken from the first matching module only; values from the other
                            // merged modules are discarded.
                            if (!list.isEmpty()) {
                                IEnhancedModule sampleModule = list.get(0);
                                mergedEmissions.setLight(sampleModule.getLight());
                                mergedEmissions.setBusType(sampleModule.getBusType());
                                mergedEmissions.setExtras(sampleModule.getExtras());
                                mergedEmissions.setCategory(sampleModule.getCategory());
                                mergedEmissions.setCommon(sampleModule.isCommonModule());
                                mergedEmissions.setRequestId(sampleModule.getRequestId());
                                mergedEmissions.setRequestType(sampleModule.getRequestType());
                                mergedEmissions.setResponseId(sampleModule.getResponseId());
                                mergedEmissions.setResponseState(sampleModule.getResponseState());
                            }
                            return mergedEmissions;
                        }));

        // The removal must happen after the collect, because the stream reads the same list. The
        // predicate must match the filter above so that exactly the merged modules are removed.
        modules.removeIf(module -> module.getDescription().equals("Confirmed Code") || module.getDescription().equals("Pending Code") || module.getDescription().equals("Permanent Code"));
        modules.add(mergedModule);
    }

    /**
     * Builds the fields shared by most events. The VIN comes from VehicleSettings.getModel(), and
     * the manual-entry fields cvy and cvm fall back to 0 and "" when the VIN was not typed in.
     * Returns null on any JSONException; submit silently drops a null payload.
     */
    private JSONObject createBaseAnalytics(String eventType) {
        JSONObject data = null;

        try {
            data = new JSONObject();

            LvmLogger.debugTrace("Creating log bundle...");

            VehicleSettings vSettings = VehicleSettings.getInstance();

            String vin = VehicleSettings.getInstance().getModel();

            data.put("type", eventType);
            data.put("vin", vin);
            data.put("ble", ConnectionManager.getInstance().isBleDevice());
            // addVehicleInfo decodes the VIN, so a model year that is not numeric raises
            // NumberFormatException here, which the JSONException handler does not catch.
            addVehicleInfo(data, vin);

            data.put("obd2", VehicleManager.getOrCreateInstance().getProtocolName());
            data.put("sensorfw", vSettings.getSensorVersion());
            data.put("cusID", vSettings.getCustomerId());
            data.put("region", Utils.getLocaleValue());
            data.put("cve", vSettings.isVinManuallyEntered());
            data.put("cvy", vSettings.isVinManuallyEntered() ? VinInfoManager.getInstance().getModelYearFromVin(vin) : 0);
            data.put("cvm", vSettings.isVinManuallyEntered() ? VinInfoManager.getInstance().getManufacturerFromVin(vin) : "");
            data.put("version", vSettings.getAppVersionName());
            data.put("mac", vSettings.getSensorMacAddress());
            // Timestamp is formatted in UTC by currentTimestamp, independent of the device's time
            // zone.
            data.put("timestamp", currentTimestamp());
            // Signed-out users yield null, and org.json removes a key put with a null value, so
            // "accountID" is simply absent for them.
            data.put("accountID", currentUserId());

            addWifi(data);
        } catch (JSONException e) {
            e.printStackTrace();
            LvmLogger.logError("Error creating analytics object " + e.getMessage());
            return null;
        }
        return data;
    }

    /**
     * Maps each enum constant to the label sent under "feature"; RepairReport keeps its
     * capitalization while the others are lower case. All four current constants have a case, so
     * "UNKNOWN" is returned only for a constant added later without one. A null type throws
     * NullPointerException at the switch.
     */
    private String feedbackTypeName(RepairReportFeedbackType type) {
        switch (type) {
            case RepairReport:
                return "RepairReport";
            case Oil:
                return "oil";
            case TPMS:
                return "tpms";
            case Battery:
                return "battery";
        }
        return "UNKNOWN";
    }

    /**
     * Returns the Firebase user ID, or null when nobody is signed in.
     */
    private String currentUserId() {
        String userId = null;
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        }
        return userId;
    }
    /// Public API -------------------------------------------------------------------------------------------------------

    public void logAppInfo() {
        JSONObject od = new JSONObject();
        JSONObject data = createBaseAnalytics(EventNames.connectionMadeEvent);
        addDeviceInfo(data);
        submit(data);
    }

    /**
     * When the VIN is the literal "Unknown", vehicle fields come from VehicleManager instead of
     * VIN decoding, and "model" and "engine" are put as null. Because org.json removes keys put
     * with null, those keys and the report-specific ones below (system, dtc, def, causes, fixes,
     * xmlns, frequency, video_id) end up absent from the payload.
     */
    public void logDatabaseFeedback(String vin, boolean option, RepairReportFeedbackType feedbackType) {
        try {
            JSONObject data = createBaseAnalytics(EventNames.feedbackEvent);

            if (vin != null && vin.equals("Unknown")) {
                data.put("year", VehicleManager.getOrCreateInstance().getErrorCount());
                data.put("man", VehicleManager.getOrCreateInstance().getManufacturer());
                data.put("model", null);
                data.put("engine", null);
            } else {
                addVehicleInfo(data, vin);
            }

            data.put("feature", feedbackTypeName(feedbackType));
            addConnectionState(data);
            data.put("system", null);
            data.put("dtc", null);
            data.put("def", null);
            data.put("causes", null);
            data.put("fixes", null);
            data.put("xmlns", null);
            data.put("option", option);
            data.put("frequency", null);
            data.put("video_id", null);
            addOdometer(data);
            addWifi(data);

            submit(data);
        } catch (JSONException e) {
            LvmLogger.logError("Error creating database feedback item: " + e.getMessage());
        }
    }

    /**
     * Freeze-frame event: base fields plus odometer and, when the map is non-null, the PID values
     * under "pid".
     */
    public void logPidData(HashMap map) {
        JSONObject data = createBaseAnalytics(EventNames.freezeFrameEvent);
        addScanData(data, map);

        submit(data);
    }

    /**
     * Unlike logPidData, this path requires a non-null map, because addPidData iterates it without
     * checking.
     */
    public void logPidSnapshot(HashMap map) {
        JSONObject data = createBaseAnalytics(EventNames.milStatusEvent);
        addPidData(data, map);
        addOdometer(data);

        submit(data);
    }

    public void logPartSearch(String source, String system, String dtc, String url) {
        try {
            JSONObject data = createBaseAnalytics(EventNames.videoTappedEvent);

            // The base payload is built with one event name and then "type" is replaced here, so
            // submit sends the event under the name written on this line.
            data.put("type", EventNames.amazonLinkEvent);
            addConnectionState(data);
            data.put("system", system == null ? "" : system);
            data.put("dtc", dtc);
            data.put("url", url);
            addOdometer(data);
            addWifi(data);

            submit(data);

        } catch (JSONException e) {
            LvmLogger.logError("Error creating part search item: " + e.getMessage());
        }
    }

    /**
     * The button argument is passed to addVehicleInfo in the VIN position, so it is decoded as a
     * VIN. "accountID" is re-put with the same value createBaseAnalytics already stored.
     */
    public void logSignIn(String button) {
        try {
            JSONObject data = createBaseAnalytics(EventNames.piiAutoRequestEvent);

            addConnectionState(data);
            addDeviceInfo(data);
            addVehicleInfo(data, button);
            data.put("accountID", currentUserId());
            addWifi(data);

            submit(data);
        } catch (JSONException e) {
            LvmLogger.logError("Error creating part search item: " + e.getMessage());
        }
    }

    /**
     * Builds the payload by hand rather than through createBaseAnalytics, so it has no region,
     * ble, version, timestamp or top-level "type" from the base. The VIN comes from the report
     * rather than from settings. "def" is the boolean from hasUsefulDescription, while "causes"
     * and "fixes" are counts, not the lists themselves.
     */
    public void logRepairFeedback(String system, RepairReport2 repairReport, boolean feedback, RepairReportFeedbackType feedbackType) {

        try {
            JSONObject data = new JSONObject();

            VehicleSettings vSettings = VehicleSettings.getInstance();

            String vin = repairReport.getVin();

            data.put("vin", vin);
            addVehicleInfo(data, vin);
            data.put("type", EventNames.feedbackEvent);
            data.put("feature", feedbackTypeName(feedbackType));
            addConnectionState(data);
            data.put("obd2", VehicleManager.getOrCreateInstance().getProtocolName());
            data.put("sensorfw", vSettings.getSensorVersion());
            data.put("cusID", vSettings.getCustomerId());
            data.put("cve", vSettings.isVinManuallyEntered());
            data.put("cvy", vSettings.isVinManuallyEntered() ? VinInfoManager.getInstance().getModelYearFromVin(vin) : 0);
            data.put("cvm", vSettings.isVinManuallyEntered() ? VinInfoManager.getInstance().getManufacturerFromVin(vin) : "");
            data.put("mac", vSettings.getSensorMacAddress());
            data.put("system", system == null ? "" : system);
            data.put("dtc", repairReport.getDtc());
            data.put("def", hasUsefulDescription(repairReport));
            data.put("causes", repairReport.getPotentialCauses().size());
            data.put("fixes", repairReport.getConfirmedFixes().size());
            data.put("xmlns", repairReport.getXmlNamespace());
            data.put("option", feedback);
            // A missing "frequency" statistic yields null, which removes the key instead of
            // storing null.
            data.put("frequency", repairReport.getStats().get("frequency"));
            data.put("video_id", repairReport.getVideoId());
            data.put("accountID", currentUserId());
            addOdometer(data);
            addWifi(data);

            submit(data);

        } catch (JSONException e) {
            LvmLogger.logError("Error creating database feedback item: " + e.getMessage());
        }
    }

    /**
     * addRepairDatabaseInput already writes the odometer, so the later addOdometer call just
     * replaces "odo" with a fresh reading.
     */
    public void logRepairDatabaseInput(String system, String dtc, String description, String part, String vin) {
        JSONObject data = createBaseAnalytics(EventNames.brdInputEvent);

        addConnectionState(data);
        addRepairDatabaseInput(data, system, dtc, description, part, vin);
        addOdometer(data);

        submit(data);
    }


    /**
     * Same hand-built layout as logRepairFeedback, minus "feature" and "option", plus a UTC
     * timestamp. addVehicleInfo runs first, so later puts win if keys ever overlap.
     */
    public void logRepairReport(String system, RepairReport2 repairReport) {

        try {
            JSONObject data = new JSONObject();

            VehicleSettings vSettings = VehicleSettings.getInstance();

            String vin = repairReport.getVin();

            addVehicleInfo(data, vin);
            data.put("type", EventNames.repairReportEvent);
            data.put("vin", vin);
            addConnectionState(data);
            data.put("obd2", VehicleManager.getOrCreateInstance().getProtocolName());
            data.put("sensorfw", vSettings.getSensorVersion());
            data.put("cusID", vSettings.getCustomerId());
            data.put("cve", vSettings.isVinManuallyEntered());
            data.put("cvy", vSettings.isVinManuallyEntered() ? VinInfoManager.getInstance().getModelYearFromVin(vin) : 0);
            data.put("cvm", vSettings.isVinManuallyEntered() ? VinInfoManager.getInstance().getManufacturerFromVin(vin) : "");
            data.put("mac", vSettings.getSensorMacAddress());
            data.put("system", system == null ? "" : system);
            data.put("dtc", repairReport.getDtc());
            data.put("def", hasUsefulDescription(repairReport));
            data.put("causes", repairReport.getPotentialCauses().size());
            data.put("fixes", repairReport.getConfirmedFixes().size());
            data.put("xmlns", repairReport.getXmlNamespace());
            data.put("frequency", repairReport.getStats().get("frequency"));
            data.put("video_id", repairReport.getVideoId());
            data.put("accountID", currentUserId());
            data.put("timestamp", currentTimestamp());
            addOdometer(data);
            addWifi(data);

            submit(data);

        } catch (JSONException e) {
            LvmLogger.logError("Error creating Repair Report alaytics object." + e.getLocalizedMessage());
        }
    }

    /**
     * Scan-finished event: the base fields plus scan type, odometer and module results split into
     * con/pen/prm/ed.
     */
    public void logScanResults(ArrayList peModules, ArrayList fcModules, String scanType) {
        JSONObject data = createBaseAnalytics(EventNames.scanFinishedEvent);
        addScanTypeData(data, peModules, fcModules, scanType);

        submit(data);
    }

    /**
     * Despite the event name, this records any view/button pair the caller passes. VIN decoding
     * here uses the caller's vin argument, not the one stored in settings.
     */
    public void logButtonClick(String vin, String view, String button) {
        try {
            JSONObject data = createBaseAnalytics(EventNames.signupButtonEvent);

            addConnectionState(data);
            addDeviceInfo(data);
            addVehicleInfo(data, vin);
            data.put("view", view);
            data.put("button", button);
            addOdometer(data);
            addWifi(data);

            submit(data);
        } catch (JSONException e) {
            LvmLogger.logError("Error creating part search item: " + e.getMessage());
        }
    }

    public void logViewOpened(String vin, String view) {
        try {
            JSONObject data = createBaseAnalytics(EventNames.signupShownEvent);

            addConnectionState(data);
            addDeviceInfo(data);
            addVehicleInfo(data, vin);
            data.put("view", view);
            addOdometer(data);
            addWifi(data);

            submit(data);
        } catch (JSONException e) {
            LvmLogger.logError("Error creating part search item: " + e.getMessage());
        }
    }

    /**
     * Bundle.getString returns null for a missing key, which drops "result" or "cel".
     * Bundle.getInt returns 0, so a missing "con" or "pen" is reported as 0. Both code lists must
     * be non-null for addSmogCodes.
     */
    public void logSmogCheck(Bundle bundle, ArrayList<String> complete, ArrayList<String> incomplete) {

        try {
            JSONObject data = createBaseAnalytics(EventNames.smogCheckEvent);

            data.put("result", bundle.getString("result"));
            data.put("cel", bundle.getString("cel"));
            data.put("con", bundle.getInt("con"));
            data.put("pen", bundle.getInt("pen"));

            addSmogCodes(data, complete, incomplete);
            addOdometer(data);

            submit(data);
        } catch (JSONException e) {
            LvmLogger.logError("Error appending smog check data to json object." + e.getMessage());
        }
    }

    /**
     * Video-tap event carrying system, DTC and the tapped video ID; source is accepted but never
     * written into the payload.
     */
    public void logVideoView(String source, String system, String dtc, String video_id) {

        try {
            JSONObject data = createBaseAnalytics(EventNames.videoTappedEvent);

            addConnectionState(data);
            data.put("system", system == null ? "" : system);
            data.put("dtc", dtc);
            data.put("video_id", video_id);
            addOdometer(data);
            addWifi(data);

            submit(data);

        } catch (JSONException e) {
            LvmLogger.logError("Error creating part search item: " + e.getMessage());
        }
    }

    /**
     * Only creates the task; the caller decides when and on which thread it runs. The log file
     * name is "BTLE-<customerId>-<vin>.log", built from the values in settings at the moment run
     * executes, not when the task is created.
     */
    public Runnable createBleLogTask() {
        return new Runnable() {
            @Override
            public void run() {
                LvmLogger.debugTrace("-- SUBMITTING BLE LOG -- ");
                Utils.sendBetaLogToGreg(String.format("BTLE-%s-%s.log", VehicleSettings.getInstance().getCustomerId(), VehicleSettings.getInstance().getModel()));
            }
        };
    }

    /**
     * Routes each module by its description: the three standard code types feed flat arrays, and
     * every other module is grouped under its acronym. For example, two ABS modules with codes
     * [C1] and [C2] give "ed": {"ABS": ["C1", "C2"]}; if one has extras CHASSIS=X, the keys become
     * "ABS" and "ABS__X".
     */
    public void addModuleResults(JSONObject data, List<IEnhancedModule> enhancedModules) {
        try {
            JSONArray confirmed = new JSONArray();
            JSONArray pending = new JSONArray();
            JSONArray permanent = new JSONArray();
            JSONObject edModules = new JSONObject();
            HashMap<String, List<String>> edMap = new HashMap<>();

            for (IEnhancedModule module : enhancedModules) {
                if (module.getDescription().equals("Confirmed Code")) {
                    for (Object code : module.getCodeList()) {
                        confirmed.put(code);
                    }
                } else if (module.getDescription().equals("Pending Code")) {
                    for (Object code : module.getCodeList()) {
                        pending.put(code);
                    }
                } else if (module.getDescription().equals("Permanent Code")) {
                    for (Object code : module.getCodeList()) {
                        permanent.put(code);
                    }
                } else {
                    String acronym = module.getAcronym();

                    // The chassis suffix keeps modules that share an acronym but sit on different
                    // chassis entries from being merged into one key.
                    if (module.getExtras() != null && module.getExtras().containsKey("CHASSIS")) {
                        acronym = acronym + "__" + module.getExtras().get("CHASSIS");
                    }

                    if (edMap.containsKey(acronym)) {
                        // Merging copies the stored list before appending, so the code list the
                        // first module put into edMap is never modified; storing the module's own
                        // list on the first insert relies on that copy.
                        List<String> tempList = new ArrayList(edMap.get(acronym));
                        tempList.addAll(module.getCodeList());
                        edMap.put(acronym, tempList);
                    } else {
                        edMap.put(acronym, module.getCodeList());
                    }
                }
            }

            // HashMap iteration order is unspecified, so the order of keys inside "ed" is not
            // stable between runs.
            for (String key : edMap.keySet()) {
                List<String> codes = edMap.get(key);
                JSONArray codeArray = new JSONArray();
                for (String code : codes) {
                    codeArray.put(code);
                }
                edModules.put(key, codeArray);
            }
            data.put("con", confirmed);
            data.put("pen", pending);
            data.put("prm", permanent);
            data.put("ed", edModules);
        } catch (JSONException e) {
            LvmLogger.logError("Error appending scan module results to json object." + e.getMessage());
        }
    }

    /**
     * Fills year, make, model and engine from the decoded VIN, with a fallback for each missing
     * entry: year from VehicleManager.getErrorCount(), make from the manufacturer enum name, and
     * model and engine as "". A "Model Year" that is not numeric throws NumberFormatException,
     * which propagates because only JSONException is declared.
     */
    public void addVehicleInfo(JSONObject data, String vin) throws JSONException {
        int year = VinDecoder.decode(vin).get("Model Year") == null ? VehicleManager.getOrCreateInstance().getErrorCount() : Integer.parseInt(VinDecoder.decode(vin).get("Model Year"));
        String make = VinDecoder.decode(vin).get("Make") == null ? VehicleManager.getOrCreateInstance().getManufacturer().name() : VinDecoder.decode(vin).get("Make");
        String model = VinDecoder.decode(vin).get("Model") == null ? "" : VinDecoder.decode(vin).get("Model");
        String engine = VinDecoder.decode(vin).get("Engine Type") != null ? VinDecoder.decode(vin).get("Engine Type") : "";

        data.put("year", year);
        data.put("man", make);
        data.put("model", model);
        data.put("engine", engine);
    }

    /**
     * Builds but does not send a health-check payload; the caller must submit it. Returns null if
     * the base payload could not be created or a JSONException occurs. The caller's vin and
     * unnarrowed double mileage overwrite the base "vin" and the odometer value, and emission code
     * modules are merged into one "Emissions" entry before serialization.
     */
    public JSONObject buildHealthCheck(String label, ArrayList peModules, ArrayList fcModules, String vin, double vehicleMileage, Map healthResult) {

        try {
            JSONObject data = createBaseAnalytics(EventNames.healthCheckEvent);

            if (data != null) {
                data.put("vin", vin);
                data.put("odo", vehicleMileage);
                data.put("odoIsMetric", VehicleSettings.getInstance().isActiveUnits());
                // new JSONObject(Map) copies the health map's entries into a nested object, so the
                // map's keys should be Strings.
                data.put("smogInfo", new JSONObject(healthResult));
                data.put("timezone", TimeZone.getDefault().getID());

                List<IEnhancedModule> modules = Utils.union(peModules, fcModules);
                mergeEmissionModules(modules);
                List<ModuleAnalyticsWrapper> moduleWrappers = modules.stream().map(ModuleAnalyticsWrapper::new).collect(Collectors.toList());
                data.put("modules", SerializationUtils.toJsonArray(ModuleAnalyticsWrapper.Companion.serializer(), moduleWrappers));
                return data;
            }
        } catch (JSONException e) {
            LvmLogger.logError("Error appending health check data to json object." + e.getMessage());
        }

        return null;
    }

    /**
     * Fire-and-forget variant that sends with a no-op error callback.
     */
    public void submit(JSONObject data) {
        submitWithCallback(data, new Consumer<String>() {
            @Override
            public void accept(String s) {}
        });
    }

    /**
     * Gatekeeper for every send: a null payload or a non-loggable country stops here with only a
     * debug trace. A payload without a "type" key is still sent, with an empty event type. The
     * application context is used so no Activity is captured by the background task.
     */
    public void submitWithCallback(JSONObject data, Consumer<String> callback) {
        if (data == null) {
            LvmLogger.debugTrace("Cannot log empty analytics.");
            return;
        }
        if (!Utils.isLoggableCountry()) {
            LvmLogger.debugTrace("Cannot log from non-loggable country (likely EU).");
            return;
        }
        String eventType = "";
        try {
            eventType = data.getString("type");
        } catch (JSONException e) {
            LvmLogger.debugTrace("Unable to retrieve type from passed analytics data!!!!");
        }
        LvmLogger.debugTrace(data.toString());
        sendAsync(BDApplication.getAppContext(), eventType, data, callback);
    }

    /**
     * Formats the current time as "yyyy-MM-dd HH:mm:ss" in UTC. The US locale keeps digits and
     * separators stable regardless of the device language. A new SimpleDateFormat is created per
     * call, because that class is not thread-safe.
     */
    public String currentTimestamp() {
        Locale usLocale = new Locale("en", "US");

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", usLocale);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        return df.format(new Date());
    }

    /**
     * Codes-cleared event: a failure to add "clearType" is logged, and the event is still sent
     * with the base fields and odometer.
     */
    public void logClearCodes(String clearType) {
        JSONObject data = createBaseAnalytics(EventNames.codesClearedEvent);

        try {
            data.put("clearType", clearType);
        } catch (JSONException e) {
            LvmLogger.logError("Error appending scan module results to json object." + e.getMessage());
        }

        addOdometer(data);
        submit(data);
    }

    /**
     * Selects the "feature" label through feedbackTypeName; adding a constant requires a matching
     * case there, otherwise it is sent as "UNKNOWN".
     */
    public enum RepairReportFeedbackType {
        RepairReport,
        Oil,
        TPMS,
        Battery
    }
}
