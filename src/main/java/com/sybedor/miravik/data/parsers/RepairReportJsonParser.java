/*
 * Turns the repair information model into a legacy RepairReport and turns that report into the
 * JSON request for the repair report template. constructRepairReportFromInfo sorts confirmed fixes
 * into top, frequent and other lists by fix level and looks up a code definition when none was
 * supplied. convertReportToJsonObject then writes each list as an array of objects holding a msg
 * member, together with a count and a title. toJsonObject prefers stored jsonDataString over
 * rebuilding.
 */
package com.sybedor.miravik.data.parsers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sybedor.miravik.reports.legacy.RepairReport;
import com.sybedor.miravik.utils.DateUtils;
import com.sybedor.miravik.vehicle.VehicleSettings;
import com.sybedor.miravik.vehicle.VinInfoManager;

import java.util.ArrayList;
import java.util.Date;

import di.AppComponent;
import app.report.xml.RepairReport2;

public class RepairReportJsonParser extends DocmosisJsonHelper {
    public static RepairReport constructRepairReportFromInfo(RepairReport2 info) {
        // The constructor gets the current time in epoch milliseconds, not a time taken from
        // info.
        RepairReport report = new RepairReport(new Date().toInstant().toEpochMilli());
        report.setOdometer(info.mileage);
        report.setSystem(info.sourceId);

        ArrayList<String> topReportedFixes = new ArrayList<>();
        ArrayList<String> frequentlyReportedFixes = new ArrayList<>();
        ArrayList<String> otherReportedFixes = new ArrayList<>();

        report.setVIN(info.getVin());
        report.setDTC(info.getDtc());
        // The report date is also the current time, not a time taken from info.
        report.setDate(new Date());

        // the fix level decides which bucket each confirmed fix goes into
        for (int i = 0; i < info.getConfirmedFixes().size(); i++) {
            // A fix's level is read at the same index, so the fix level list must be at least as
            // long as the confirmed fixes; e.g. fixes [A, B, C] with levels ["2", "4", "7"] give
            // top [A] and frequent [B], and C, whose level is outside 1 to 6, goes into no list.
            if ( info.getFixLevels().get(i).equals("1") ||
                    info.getFixLevels().get(i).equals("2") ) {
                topReportedFixes.add((String) info.getConfirmedFixes().get(i));
            } else if ( info.getFixLevels().get(i).equals("3") ||
                    info.getFixLevels().get(i).equals("4") ) {
                frequentlyReportedFixes.add((String) info.getConfirmedFixes().get(i));
            } else if ( info.getFixLevels().get(i).equals("5") ||
                    info.getFixLevels().get(i).equals("6") ) {
                otherReportedFixes.add((String) info.getConfirmedFixes().get(i));
            }
        }


        report.setPossibleCauses(info.getPotentialCauses());
        report.setTopReportedFixes(topReportedFixes);
        report.setFrequentlyReportedFixes(frequentlyReportedFixes);
        report.setOtherReportedFixes(otherReportedFixes);

        // look up a code definition when the report came without any
        if (info.getCodeDefinitions().size() == 0) {
            // The shared vehicle settings get this report's VIN before the lookup, changing global
            // state as a side effect.
            VehicleSettings.getInstance().setVin(info.getVin());
            // The definition is looked up by the DTC together with the description of the vehicle
            // category derived from the VIN.
            String defn = AppComponent.getInstance().getComponent().getCodeDefinitionProvider().getDefinition(
                    info.getDtc(),
                    VinInfoManager.getInstance().getDescription(VinInfoManager.getInstance().getCategory(info.getVin())));
            // An empty definition is not added, so the list can stay empty; when a definition is
            // found, the caller's info object is changed as well.
            if (!defn.isEmpty()) info.addCodeDefinition(defn);
        }
        report.setCodeDefinitions(info.getCodeDefinitions());
        return report;
    }

    static private JsonObject convertReportToJsonObject(RepairReport report) {

        JsonObject jo = new JsonObject();
        jo.addProperty("accessKey", "YOUR_DOCMOSIS_ACCESS_KEY");
        jo.addProperty("templateName", "RepairReport_new_design.docx");
        jo.addProperty("outputName", getRepairReportOutputFileName(report.getDate()));

        JsonObject data = new JsonObject();
        appendCommonReportInformation(data, report.getVin(), report.getDate(), report.getOdometer());

        data.addProperty("pid", report.getDTC());

        data.add("definitions", getJsonArrayWithItems(report.getCodeDefinitions()));

        data.addProperty("numposs", report.getPossibleCauses().size());
        // The title is empty when there are no causes and otherwise has a leading space.
        data.addProperty("possiblecausetitle", report.getPossibleCauses().isEmpty() ? "" : " Possible Causes");
        data.add("possiblecauses", getJsonArrayWithItems(report.getPossibleCauses()));
        data.addProperty("numtrf", report.getTopReportedFixes().size());
        // The singular title is used only when there is exactly one fix; 0 or 3 fixes give "Top
        // Reported Fixes". The titles below follow the same rule.
        data.addProperty("trftitle", report.getTopReportedFixes().size() == 1 ? "Top Reported Fix" : "Top Reported Fixes");
        data.add("topreportedfix", getJsonArrayWithItems(report.getTopReportedFixes()));
        data.addProperty("numorf", report.getOtherReportedFixes().size());
        data.addProperty("orftitle", report.getOtherReportedFixes().size() == 1 ? "Other Reported Fix" : "Other Reported Fixes");
        data.add("otherreportedfix", getJsonArrayWithItems(report.getOtherReportedFixes()));
        data.addProperty("numfrf", report.getFrequentlyReportedFixes().size());
        data.addProperty("frftitle", report.getFrequentlyReportedFixes().size() == 1 ? "Frequently Reported Fix" : "Frequently Reported Fixes");
        data.add("frequentfix", getJsonArrayWithItems(report.getFrequentlyReportedFixes()));

        jo.add("data", data);
        return jo;
    }

    /**
     * Each text is wrapped as an object with a single "msg" member, the item shape used by every
     * list in the data block.
     */
    private static JsonObject createMessageElement(String Message) {
        JsonObject jo = new JsonObject();
        jo.addProperty("msg", Message);
        return jo;
    }

    private static JsonArray getJsonArrayWithItems(ArrayList<String> count) {
        JsonArray ja = new JsonArray();
        for (String item : count) {
            ja.add(createMessageElement(item));
        }
        return ja;
    }

    public static String getRepairReportOutputFileName(Date date) {
        return String.format("RepairReport-%s.pdf", DateUtils.INSTANCE.formatFileTimestamp(date));
    }

    public static JsonObject toJsonObject(RepairReport report) {
        // Stored JSON is used when present; only an empty jsonDataString leads to building the
        // request from the report's fields.
        if (!report.jsonDataString.isEmpty()) {
            JsonParser jp = new JsonParser();
            return jp.parse(report.jsonDataString).getAsJsonObject();
        }

        return convertReportToJsonObject(report);
    }

}
