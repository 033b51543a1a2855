/*
 * Reads scan results from stored JSON through Gson and writes them as the JSON request for the
 * scan template. deserialize unwraps value.data, and deserializeScanData reads vin, date, odometer
 * and the module array. Each module becomes a SimpleEnhancedModule whose code, description and
 * status lists are filled index by index from its code objects. scanDataToJsonObject writes
 * modules with the same member names (modulename, code, n, status, description) plus a numcodes
 * count that the reader does not use.
 */
package com.sybedor.miravik.data.parsers;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sybedor.miravik.items.SimpleEnhancedModule;
import com.sybedor.miravik.utils.VinDecoder;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.vehicle.ScanData;
import com.sybedor.core.interfaces.IEnhancedModule;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScanDataJsonParser implements JsonDeserializer<ScanData> {

    @Override
    public ScanData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json != null) {

            JsonObject jo = json.getAsJsonObject();
            if (jo != null) {

                // the metadata object has to be present
                jo.get("metadata").getAsJsonObject();
                JsonElement dataElement = jo.get("value");
                JsonObject dataValue = dataElement.getAsJsonObject();
                if (dataValue != null) {
                    dataValue = dataValue.get("data").getAsJsonObject();

                    if (dataValue != null) {
                        return deserializeScanData(dataValue);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Keeps the array order, so module i in the result comes from element i.
     */
    private static List<IEnhancedModule> deflateModuleData(JsonArray jsonElements) {
        List<IEnhancedModule> modules = new ArrayList<>();

        for (int i = 0; i < jsonElements.size(); i++) {
            JsonObject jsonObject = jsonElements.get(i).getAsJsonObject();

            modules.add(parseEnhancedModuleFromElement(jsonObject));
        }

        return modules;
    }


    public static ScanData deserializeScanData(JsonObject jsonElement) throws JsonParseException {
        if (jsonElement != null) {

            // All four members are required; Gson returns null for a missing one, and calling
            // getAsString or getAsJsonArray on it then throws NullPointerException.
            String vin = jsonElement.get("vin").getAsString();
            String date = jsonElement.get("date").getAsString();
            String odometer = jsonElement.get("odometer").getAsString();
            List<IEnhancedModule> moduleData = deflateModuleData(jsonElement.get("module").getAsJsonArray());

            // The date text goes through the java.util.Date(String) constructor, which throws
            // IllegalArgumentException for text it cannot parse; the odometer text is converted to
            // kilometers.
            return new ScanData(vin, new Date(date), DocmosisJsonHelper.getOdometerFromInputInKilometers(odometer), moduleData);
        }

        return null;
    }

    private static ArrayList<String> getCodeDescriptionFromElement(JsonArray codes) {
        ArrayList<String> descriptions = new ArrayList<>();
        for (int i = 0; i < codes.size(); i++) {
            // Every code object must carry a description member, or this throws.
            descriptions.add(codes.get(i).getAsJsonObject().get("description").getAsString());
        }
        return descriptions;
    }

    private static ArrayList<String> getCodeListFromElement(JsonArray codes) {
        ArrayList<String> codeList = new ArrayList<>();
        for (int i = 0; i < codes.size(); i++) {
            codeList.add(codes.get(i).getAsJsonObject().get("n").getAsString());
        }
        return codeList;
    }

    /**
     * Code i gets status i and description i only when those lists are non-empty, so a non-empty
     * status or description list must be at least as long as the code list; e.g. codes ["P0101",
     * "P0300"] with an empty status list give nodes without a status member.
     */
    private static JsonElement getModuleCodeListingForReport(ScanData report) {
        List<IEnhancedModule> modules = report.getData();

        JsonArray ja = new JsonArray();

        for (IEnhancedModule module : modules
        ) {
            JsonObject jo = new JsonObject();
            JsonArray jsonCodes = new JsonArray();
            for (int i = 0; i < module.getCodeList().size(); i++) {
                JsonObject codeNode = new JsonObject();
                codeNode.addProperty("n", (String) module.getCodeList().get(i));
                if (module.getStatusList().size() > 0)
                    codeNode.addProperty("status", (String) module.getStatusList().get(i));
                if (module.getDescriptionList().size() > 0)
                    codeNode.addProperty("description", (String) module.getDescriptionList().get(i));
                jsonCodes.add(codeNode);
            }
            jo.addProperty("modulename", module.getDescription());
            // numcodes is written for the template only; parseEnhancedModuleFromElement does not
            // read it back.
            jo.addProperty("numcodes", module.getCodeList().size());
            jo.add("code", jsonCodes);
            ja.add(jo);
        }

        return ja;

    }

    private static ArrayList<String> getStatusListFromElement(JsonArray codes) {
        ArrayList<String> statuses = new ArrayList<>();
        for (int i = 0; i < codes.size(); i++) {
            statuses.add(codes.get(i).getAsJsonObject().get("status").getAsString());
        }
        return statuses;
    }

    /**
     * modulename is required and code is optional; without code the three lists are left unset,
     * and with it every code object must carry n, description and status.
     */
    private static IEnhancedModule parseEnhancedModuleFromElement(JsonObject jo) {
        SimpleEnhancedModule module = new SimpleEnhancedModule();
        module.setDescription(jo.get("modulename").getAsString());
        if (jo.get("code") != null) {
            JsonArray codes = jo.get("code").getAsJsonArray();
            module.setCodeList(getCodeListFromElement(codes));
            module.setDescriptionList(getCodeDescriptionFromElement(codes));
            module.setStatusList(getStatusListFromElement(codes));
        }
        return module;
    }


    public static JsonObject scanDataToJsonObject(ScanData report) {
        JsonObject jo = new JsonObject();
        jo.addProperty("accessKey", "YOUR_DOCMOSIS_ACCESS_KEY");
        jo.addProperty("templateName", "scan_enhanced_new_design.docx");
        // The output name uses the current date from Utils, not the scan date, so it can differ
        // from the date shown in the data block.
        jo.addProperty("outputName", String.format("Scan-%s.pdf", Utils.getDateStringForFileName()));

        JsonObject data = new JsonObject();
        data.addProperty("vin", report.getVin());
        data.addProperty("odometer", Utils.getFormattedOdometerForDisplay(report.getOdometer()));
        data.addProperty("vehicleinfo", VinDecoder.describe(report.getVin()));

        // A missing scan date falls back to getNewTitleTime, so the date field is always filled.
        data.addProperty("date", report.getScanDate() == null ? DocmosisJsonHelper.getNewTitleTime() : DocmosisJsonHelper.formatTitleDate(report.getScanDate()));

        data.add("module", getModuleCodeListingForReport(report));

        jo.add("data", data);
        return jo;

    }

}
