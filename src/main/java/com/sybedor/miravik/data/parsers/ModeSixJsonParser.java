/*
 * Builds the JSON request for the mode six report template and reads stored mode six reports back.
 * Two toJsonObject overloads, one for the model report and one for the legacy report, each produce
 * an object with accessKey, templateName, outputName and a data block whose modesixinfo array
 * holds one node per test result. CAN results get a node with both MID and TID descriptions, and
 * other results get a shorter node. fromDocmosisJsonString parses a stored document into the
 * static currentReport, and its private setters write into that field, so they only work after it
 * has been replaced. For a legacy report whose stored JSON was kept, toJsonObject returns that
 * JSON instead of rebuilding it.
 */
package com.sybedor.miravik.data.parsers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.activities.scan.Mode6TestResult;
import com.sybedor.miravik.reports.legacy.ModeSixReport;
import com.sybedor.miravik.reports.model.mode_six.ModeSixInfo;
import com.sybedor.miravik.utils.DateUtils;
import com.sybedor.miravik.utils.VinDecoder;
import com.sybedor.miravik.utils.Utils;

import java.util.Date;
import java.util.ArrayList;
import java.util.List;

public class ModeSixJsonParser extends DocmosisJsonHelper {
    /**
     * Target that fromDocmosisJsonString and its two setters write into; each call to
     * fromDocmosisJsonString replaces it, so it holds only the most recently parsed report.
     */
    static ModeSixReport currentReport;

    /**
     * Model variant: icon and status arrive as ready-made strings, and only the item's own isCan
     * flag picks the node type.
     */
    public static JsonArray constructModeSixElement(com.sybedor.miravik.reports.model.mode_six.ModeSixReport modeSixReport) {
        List<ModeSixInfo> modeSixElements = modeSixReport.getModeSixInfo();
        JsonArray ja = new JsonArray();

        for (ModeSixInfo modeSixInfo : modeSixElements) {
            if (modeSixInfo.isCan()) {
                JsonObject item = constructModeSixCANJsonNode(
                        modeSixInfo.getMiddescription(),
                        modeSixInfo.getTiddescription(),
                        modeSixInfo.getIcon(),
                        modeSixInfo.getStatus(),
                        modeSixInfo.getTid(),
                        modeSixInfo.getMid(),
                        modeSixInfo.getMin(),
                        modeSixInfo.getValue(),
                        modeSixInfo.getMax()
                );
                ja.add(item);
            } else {
                // The non-CAN node carries no MID description, and its TID description may be
                // swapped for shared text by getNonCANTIDDescription.
                JsonObject item = constructModeSixNONCANJsonNode(
                        getNonCANTIDDescription(modeSixInfo.getTid(), modeSixInfo.getTiddescription()),
                        modeSixInfo.getIcon(),
                        modeSixInfo.getStatus(),
                        modeSixInfo.getTid(),
                        modeSixInfo.getMid(),
                        modeSixInfo.getMin(),
                        modeSixInfo.getValue(),
                        modeSixInfo.getMax()
                );
                ja.add(item);
            }
        }
        return ja;
    }

    public static JsonObject toJsonObject(com.sybedor.miravik.reports.model.mode_six.ModeSixReport modeSixReport) {
        // The date is converted once and reused for the output name, the common information and
        // the title date, so all three describe the same moment.
        Date date = DateUtils.INSTANCE.toJavaDate(modeSixReport.getDate());

        JsonObject jo = new JsonObject();
        jo.addProperty("accessKey", "YOUR_DOCMOSIS_ACCESS_KEY");
        jo.addProperty("templateName", "mode_six_new_labels.docx");
        jo.addProperty("outputName", getModeSixOutputFileName(date));

        JsonObject item = new JsonObject();
        appendCommonReportInformation(item, modeSixReport.getVin(), date, modeSixReport.getOdometer());
        item.addProperty("date", formatTitleDate(date));
        item.addProperty("vin", modeSixReport.getVin());
        item.addProperty("vehicleinfo", VinDecoder.describe(modeSixReport.getVin()));
        item.addProperty("odometer", Utils.getFormattedOdometerForDisplay(modeSixReport.getOdometer()));
        item.add("modesixinfo", constructModeSixElement(modeSixReport));

        jo.add("data", item);

        return jo;
    }

    public static JsonObject toJsonObject(ModeSixReport report) {
        // A non-empty jsonDataString, which setReportData fills when a non-legacy document is
        // read, is returned as parsed, so a saved report is sent exactly as stored; only an empty
        // string leads to rebuilding from fields.
        if (!report.jsonDataString.isEmpty()) {
            JsonParser jp = new JsonParser();
            return jp.parse(report.jsonDataString).getAsJsonObject();
        }
        return constructDocmosisJsonObject(report);
    }

    private static JsonArray constructModeSixElement(ModeSixReport report) {

        JsonArray ja = new JsonArray();

        ArrayList<Mode6TestResult> items = report.getItems();

        for (Mode6TestResult item : items
        ) {
            // Legacy variant: an item gets the CAN node only when both the report's getUseCan and
            // the item's isCan are true, so with the report flag off every item gets the non-CAN
            // node.
            if (report.getUseCan() && item.isCan()) {
                JsonObject jo = constructModeSixCANJsonNode(
                        item.getMidDescription(),
                        item.getTidDescription(),
                        getModeSixStatusIcon(item.getStatus()),
                        getModeSixStatusMessage(item.getStatus()),
                        item.getFormattedTID(),
                        item.getFormattedMID(),
                        item.printFormattedDataMin(),
                        item.printFormattedDataResultWithUnits(),
                        item.printFormattedDataMax()
                );
                ja.add(jo);
            } else {
                JsonObject jo = constructModeSixNONCANJsonNode(
                        getNonCANTIDDescription(item.getFormattedTID(), item.getTidDescription()),
                        getModeSixStatusIcon(item.getStatus()),
                        getModeSixStatusMessage(item.getStatus()),
                        item.getFormattedTID(),
                        item.getFormattedMID(),
                        item.printFormattedDataMin(),
                        item.printFormattedDataResultWithUnits(),
                        item.printFormattedDataMax()
                );
                ja.add(jo);
            }
        }

        return ja;
    }

    private static JsonObject constructDocmosisJsonObject(ModeSixReport report) {
        JsonObject jo = new JsonObject();
        jo.addProperty("accessKey", "YOUR_DOCMOSIS_ACCESS_KEY");
        jo.addProperty("templateName", "mode_six_new_labels.docx");
        jo.addProperty("outputName", getModeSixOutputFileName(report.timeStamp));

        JsonObject data = new JsonObject();
        appendCommonReportInformation(data, report.getVIN(), report.timeStamp, report.Odometer);
        data.addProperty("date", formatTitleDate(report.timeStamp));
        data.addProperty("vin", report.getVIN());
        data.addProperty("vehicleinfo", VinDecoder.describe(report.getVIN()));
        data.addProperty("odometer", Utils.getFormattedOdometerForDisplay(report.Odometer));
        data.add("modesixinfo", constructModeSixElement(report));
        jo.add("data", data);
        return jo;
    }

    /**
     * The TID gets the prefix "TID:" with no space and the MID gets "MID: " with a space, e.g. tid
     * "0B" and mid "01" give "TID:0B" and "MID: 01".
     */
    private static JsonObject constructModeSixCANJsonNode(String midDescription,
                                                          String tidDescription,
                                                          String icon,
                                                          String status,
                                                          String tid,
                                                          String mid,
                                                          String min,
                                                          String val,
                                                          String max) {
        JsonObject jo = new JsonObject();
        jo.addProperty("middescription", midDescription);
        jo.addProperty("tiddescription", tidDescription);
        jo.addProperty("icon", icon);
        jo.addProperty("status", status);
        jo.addProperty("tid", "TID:" + tid);
        jo.addProperty("mid", "MID: " + mid);
        jo.addProperty("icon", icon);
        jo.addProperty("status", status);
        jo.addProperty("min", min);
        jo.addProperty("val", val);
        jo.addProperty("max", max);
        return jo;
    }

    /**
     * Callers pass the TID fourth and the MID fifth, so key "mid" holds "TID:" plus the TID and
     * key "tid" holds "CID:" plus the MID; e.g. TID "0B" and MID "21" give mid "TID:0B" and tid
     * "CID:21".
     */
    private static JsonObject constructModeSixNONCANJsonNode(
            String tidDescription,
            String icon,
            String status,
            String mid,
            String tid,
            String min,
            String val,
            String max) {
        JsonObject jo = new JsonObject();
        jo.addProperty("tiddescription", tidDescription);
        jo.addProperty("icon", icon);
        jo.addProperty("status", status);
        jo.addProperty("mid", "TID:" + mid);
        jo.addProperty("tid", "CID:" + tid);
        jo.addProperty("min", min);
        jo.addProperty("val", val);
        jo.addProperty("max", max);
        return jo;
    }

    public static ModeSixReport fromDocmosisJsonString(String data) {
        // currentReport is replaced before the input check, so null or empty input returns null
        // but still leaves a blank report in the field.
        currentReport = new ModeSixReport();

        if (data == null || data.isEmpty())
            return null;

        JsonParser jp = new JsonParser();
        JsonObject jo = jp.parse(data).getAsJsonObject();

        if (jo != null) {
            // Gson's get returns null for a missing member, so metadata, its vin and its date must
            // all be present or a NullPointerException follows.
            JsonObject metadata = jo.get("metadata").getAsJsonObject();
            boolean isIOSLegacyReport = false;
            // isIosLegacy is optional; when it is absent the report is treated as non-legacy.
            if (metadata.get("isIosLegacy") != null) {
                isIOSLegacyReport = metadata.get("isIosLegacy").getAsBoolean();
            }

            // The value element is turned back into text so it can be kept whole as jsonDataString
            // and parsed again below.
            String dataElement = jo.get("value").toString();
            currentReport.setVIN(metadata.get("vin").getAsString());

            // The date is either title-date text containing a colon, read by
            // dateFromTitleDateString, or a number taken as epoch milliseconds.
            if (metadata.get("date").getAsString().contains(":")) {
                currentReport.setDate(dateFromTitleDateString(metadata.get("date").getAsString()));
            } else {
                currentReport.setDate(new Date(metadata.get("date").getAsLong()));
            }

            JsonObject dataValue = jp.parse(dataElement).getAsJsonObject();
            if (dataValue != null) {
                dataValue = dataValue.get("data").getAsJsonObject();
                if (dataValue != null) {
                    // Legacy reports keep a prebuilt pdf value and a timestamp from metadata; the
                    // others keep the odometer and the full value text for toJsonObject.
                    if (isIOSLegacyReport) {
                        setIOSLegacyReport(dataValue, metadata);
                    } else {
                        setReportData(dataValue, dataElement);
                    }
                }
            }
        }
        return currentReport;
    }


    public static String getModeSixOutputFileName(Date date) {
        // Produces names of the form "ModeSix-<timestamp>.pdf", with the timestamp text coming
        // from DateUtils.formatFileTimestamp.
        return String.format("ModeSix-%s.pdf", DateUtils.INSTANCE.formatFileTimestamp(date));
    }

    /**
     * Maps a status to a marker string naming an icon file under Icons/; statuses other than the
     * three listed get the question icon, and a null status throws NullPointerException from the
     * switch.
     */
    public static String getModeSixStatusIcon(Mode6TestResult.Mode6Status status) {
        switch (status) {
            case MODE6_STATUS_FAIL:
                return "[userImage:Icons/icon_fail.png]";
            case MODE6_STATUS_PASS:
                return "[userImage:Icons/icon_pass.png]";
            case MODE6_STATUS_INCOMPLETE:
                return "[userImage:Icons/icon_warning.png]";
            default:
                return "[userImage:Icons/icon_question.png]";
        }
    }

    /**
     * Uses the same three cases and fallback as getModeSixStatusIcon, so icon and message always
     * agree for a given status.
     */
    public static String getModeSixStatusMessage(Mode6TestResult.Mode6Status status) {
        switch (status) {
            case MODE6_STATUS_FAIL:
                return "Test Fail";
            case MODE6_STATUS_PASS:
                return "Complete and Pass";
            case MODE6_STATUS_INCOMPLETE:
                return "Test not complete";
            default:
                return "Status unknown";
        }
    }

    /**
     * TIDs "0B" and "0C" share one localized string from the app resources; e.g. "0C" yields that
     * resource text, while "05" or a null TID returns the given description unchanged.
     */
    public static String getNonCANTIDDescription(String formattedTID, String TidDescription) {
        if (formattedTID != null) {
            if (formattedTID.equals("0B") || formattedTID.equals("0C")) {
                return BDApplication.getAppContext().getResources().getString(R.string.mode6_engCoolTemp_tests);
            }
        }
        return TidDescription;
    }

    private static void setIOSLegacyReport(JsonObject dataValue, JsonObject metadata) {
        // The pdf member must be present; timeStamp is read from metadata by the same colon rule
        // that fromDocmosisJsonString uses for setDate.
        currentReport.pdf = dataValue.get("pdf").getAsString();
        currentReport.timeStamp = metadata.get("date").getAsString().contains(":")
                ? dateFromTitleDateString(metadata.get("date").getAsString())
                : new Date(metadata.get("date").getAsLong());
    }

    private static void setReportData(JsonObject dataValue, String dataElement) {
        // The odometer text is converted to kilometers by the inherited helper, and dataElement is
        // the whole value text, including its data wrapper, that toJsonObject later returns.
        currentReport.Odometer = getOdometerFromInputInKilometers(dataValue.get("odometer").getAsString());
        currentReport.jsonDataString = dataElement;
    }
}
