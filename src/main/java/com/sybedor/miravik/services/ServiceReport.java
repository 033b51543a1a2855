/*
 * Builds a ServiceReport from JSON with Gson's tree API. fromJson visits the four sections in
 * turn: section decides whether one is present, text reads its strings, and options turns its
 * options array into ServiceReportOption objects whose steps are string maps. A structural
 * mismatch the helpers do not tolerate throws out of fromJson, so the caller gets no partial
 * report.
 */
package com.sybedor.miravik.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Service procedures for one vehicle: for oil reset, TPMS reset, battery registration and
 * transmission fluid change, a description and the options with their steps. A procedure the
 * vehicle has no data for keeps a null option list. The battery part also carries the warning
 * shown before a registration.
 *
 * Read from JSON of the form
 * {"oil":{"description":"..","options":[{"title":"..","steps":[{"text":"..","icon":"wait"}]}]},
 *  "tpms":{..}, "battery":{.., "warning":".."}, "trans":{..}}.
 */
public class ServiceReport implements Serializable {

    public enum ReportType {
        OIL,
        TPMS,
        BATTERY,
        TRANS
    }

    /**
     * A section that is present but has no "options" array gets an empty list, not null, so null
     * means the section itself was absent or not an object.
     */
    public List<ServiceReportOption> oilOptions;
    public List<ServiceReportOption> tpmsOptions;
    public List<ServiceReportOption> batteryOptions;
    public List<ServiceReportOption> transOptions;
    public String oilDescription = "";
    public String tpmsDescription = "";
    public String batteryDescription = "";
    public String transDescription = "";
    public String batteryWarning = "";

    public static ServiceReport fromJson(String json) {
        // Input that is not JSON throws JsonSyntaxException, and a root that is not an object
        // throws IllegalStateException.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        ServiceReport report = new ServiceReport();
        JsonObject oil = section(root, "oil");
        if (oil != null) {
            report.oilDescription = text(oil, "description");
            report.oilOptions = options(oil);
        }
        JsonObject tpms = section(root, "tpms");
        if (tpms != null) {
            report.tpmsDescription = text(tpms, "description");
            report.tpmsOptions = options(tpms);
        }
        JsonObject battery = section(root, "battery");
        if (battery != null) {
            report.batteryDescription = text(battery, "description");
            report.batteryWarning = text(battery, "warning");
            report.batteryOptions = options(battery);
        }
        JsonObject trans = section(root, "trans");
        if (trans != null) {
            report.transDescription = text(trans, "description");
            report.transOptions = options(trans);
        }
        return report;
    }

    private static JsonObject section(JsonObject root, String name) {
        JsonElement element = root.get(name);
        // A missing key, JSON null, or a non-object value such as "oil": [] all yield null, so
        // that section keeps its defaults.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        // Missing keys and JSON null become ""; a number becomes its text, e.g. 5 gives "5", while
        // an object value makes getAsString throw.
        return element != null && !element.isJsonNull() ? element.getAsString() : "";
    }

    private static List<ServiceReportOption> options(JsonObject sectionObject) {
        List<ServiceReportOption> result = new ArrayList<>();
        JsonElement optionsElement = sectionObject.get("options");
        if (optionsElement == null || !optionsElement.isJsonArray()) {
            return result;
        }
        for (JsonElement optionElement : optionsElement.getAsJsonArray()) {
            // Every option entry must be an object; anything else throws and aborts the whole
            // parse.
            JsonObject optionObject = optionElement.getAsJsonObject();
            ServiceReportOption option = new ServiceReportOption();
            option.title = text(optionObject, "title");
            JsonElement steps = optionObject.get("steps");
            if (steps != null && steps.isJsonArray()) {
                for (JsonElement stepElement : (JsonArray) steps) {
                    JsonObject stepObject = stepElement.getAsJsonObject();
                    HashMap<String, String> step = new HashMap<>();
                    // Both keys are always put, so a step never lacks "text" or "icon"; absent
                    // values become "".
                    step.put("text", text(stepObject, "text"));
                    step.put("icon", text(stepObject, "icon"));
                    option.steps.add(step);
                }
            }
            result.add(option);
        }
        return result;
    }
}
