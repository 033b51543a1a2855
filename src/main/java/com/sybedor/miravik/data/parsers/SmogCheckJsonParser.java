/*
 * Builds the JSON request body for a Docmosis template render of a smog check report. Two public
 * entry points take either a SmogReport model or a legacy report plus separate values, and both
 * fill the same keys. At the top level these are accessKey, templateName and outputName. Under
 * "data" they are the vehicle header, the overall scan result, MIL and trouble-code counts with
 * icons, a "commondata" array of four monitor rows, and an "enginedata" array of spark or
 * compression monitors. Each monitor row pairs a status sentence with an icon tag from the two
 * helpers at the end, which map the available/complete flags the same way so text and icon agree.
 * The class has no fields, and every method is static and builds new objects on each call.
 */
package com.sybedor.miravik.data.parsers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sybedor.miravik.reports.legacy.SmogCheckReport;
import com.sybedor.miravik.reports.model.smog.SmogReport;
import com.sybedor.miravik.utils.DateUtils;
import com.sybedor.miravik.utils.VinDecoder;
import com.sybedor.miravik.utils.Utils;

import java.util.Date;

/**
 * Extends DocmosisJsonHelper, whose static helpers for the common report header and the title date
 * are called from both entry points.
 */
public class SmogCheckJsonParser extends DocmosisJsonHelper {
    /**
     * Builds the request from the SmogReport model. The report date is converted to a
     * java.util.Date first so the shared header helper and formatTitleDate can take it. The raw
     * confirmed and pending counts are written unchanged. For the icon helpers they are narrowed
     * with Math.toIntExact, which throws ArithmeticException if a count falls outside int range.
     */
    public static JsonObject toJsonObject(SmogReport report) {
        var jsonObject = new JsonObject();
        jsonObject.addProperty("accessKey", "YOUR_DOCMOSIS_ACCESS_KEY");
        jsonObject.addProperty("templateName", "smog_check_new_design.docx");
        // The output file name comes out as "SmogCheck-<date string>.pdf", with the date string
        // supplied by Utils.getDateStringForFileName.
        jsonObject.addProperty("outputName",
                String.format("SmogCheck-%s.pdf", Utils.getDateStringForFileName()));

        var date = DateUtils.INSTANCE.toJavaDate(report.getDate());
        var reportDataObject = new JsonObject();
        // The header helper runs before the explicit date, vin and odometer properties. If it
        // writes any of those keys, the values added below replace them, because a Gson JsonObject
        // keeps one value per key.
        DocmosisJsonHelper.appendCommonReportInformation(reportDataObject, report.getVin(), date, report.getOdometer());
        reportDataObject.addProperty("date", DocmosisJsonHelper.formatTitleDate(date));
        reportDataObject.addProperty("vin", report.getVin());
        reportDataObject.addProperty("vehicleinfo", VinDecoder.describe(report.getVin()));
        reportDataObject.addProperty("odometer", Utils.getFormattedOdometerForDisplay(report.getOdometer()));

        // Label and image are both derived from the same scan status, so they always match; for
        // example, INCOMPLETE gives "Incomplete" with the warning icon.
        reportDataObject.addProperty("scanpassed", getSmogCheckPassStatus(report.getScanStatus()));
        reportDataObject.addProperty("scanpassedImage", getSmogCheckPassStatusImage(report.getScanStatus()));
        // Only PASSED gets the ready-for-inspection message; FAILED, INCOMPLETE and any other
        // value get the instruction to address issues first.
        var smogCheckString = report.getScanStatus() == SmogCheckReport.SmogScanStatus.PASSED ?
                "You can now have your vehicle Smog Checked" :
                "Address issues below before Smog Check";
        reportDataObject.addProperty("smogCheckString", smogCheckString);
        reportDataObject.addProperty("millightstatus", report.getMilLightOn() ? "On" : "Off");
        // Availability is forced to true so the not-applicable icon is never chosen here, and the
        // lamp state is inverted into the complete flag: lamp off gives the pass icon, lamp on
        // gives the warning icon.
        reportDataObject.addProperty("milicon", smogCheckIconHelper(true, !report.getMilLightOn()));

        reportDataObject.addProperty("numconfirmed", report.getNumConfirmed());
        reportDataObject.addProperty("numpending", report.getNumPending());
        reportDataObject.addProperty("confirmedicon", getNumConfirmedTCIcon(Math.toIntExact(report.getNumConfirmed())));
        reportDataObject.addProperty("pendingicon", getNumPendingTCIcon(Math.toIntExact(report.getNumPending())));

        // Supplies the four rows shown for every engine type, in a fixed order: misfire, fuel
        // system, comprehensive component, then EGR/VVT.
        reportDataObject.add("commondata", constructSmogCheckReportCommonIMElement(
                report.getMisfireAvailable(),
                report.getMisfireComplete(),
                report.getFuelSystemAvailable(),
                report.getFuelSystemComplete(),
                report.getComprehensiveComponentAvailable(),
                report.getComprehensiveComponentComplete(),
                report.getEgrOrVvtAvailable(),
                report.getEgrOrVvtComplete()));

        // The last argument selects which monitor pairs are used. Spark pairs are read only when
        // it is false and compression pairs only when it is true, and the pairs of the other
        // branch are ignored.
        appendSmogCheckReportEngineData(reportDataObject,
                report.getCatalystAvailable(),
                report.getCatalystComplete(),
                report.getHeatedCatalystAvailable(),
                report.getHeatedCatalystComplete(),
                report.getEvapSystemAvailable(),
                report.getEvapSystemComplete(),
                report.getSecondaryAirSystemAvailable(),
                report.getSecondaryAirSystemComplete(),
                report.getAcRefrigerantAvailable(),
                report.getAcRefrigerantComplete(),
                report.getOxygenSensorAvailable(),
                report.getOxygenSensorComplete(),
                report.getOxygenSensorHeaterAvailable(),
                report.getOxygenSensorHeaterComplete(),
                report.getNmhcCatalystAvailable(),
                report.getNmhcCatalystComplete(),
                report.getNoxAfterTreatmentAvailable(),
                report.getNoxAfterTreatmentComplete(),
                report.getBoostPressureSystemAvailable(),
                report.getBoostPressureSystemComplete(),
                report.getExhaustGasSensorAvailable(),
                report.getExhaustGasSensorComplete(),
                report.getPmFilterAvailable(),
                report.getPmFilterComplete(),
                report.getCompressionIgnitionMonitoringSupported());

        // All report fields sit nested under "data", beside the three top-level request keys.
        jsonObject.add("data", reportDataObject);
        return jsonObject;
    }

    /**
     * Generates a docmosis json object for a smog report.
     *
     * @return Json for docmosis request
     */
    public static JsonObject toJsonObject(com.sybedor.miravik.reports.legacy.SmogReport smogCheckReport,
            String vin,
            Date date, Double currOdometer,
            SmogCheckReport.SmogScanStatus passedStatus,
            Boolean milStatus,
            int numConfirmed,
            int numPending) {
        // Produces the same keys in the same order as the model overload, but reads monitor flags
        // directly from the legacy report's fields and the header values from separate arguments.
        // milStatus is unboxed by the ternary and the negation below, so it must be non-null. The
        // counts already arrive as int, so no narrowing step is needed.
        var jsonObject = new JsonObject();
        jsonObject.addProperty("accessKey", "YOUR_DOCMOSIS_ACCESS_KEY");
        jsonObject.addProperty("templateName", "smog_check_new_design.docx");
        jsonObject.addProperty("outputName",
                String.format("SmogCheck-%s.pdf", Utils.getDateStringForFileName()));

        var reportDataObject = new JsonObject();
        DocmosisJsonHelper.appendCommonReportInformation(reportDataObject, vin, date, currOdometer);
        reportDataObject.addProperty("date", DocmosisJsonHelper.formatTitleDate(date));
        reportDataObject.addProperty("vin", vin);
        reportDataObject.addProperty("vehicleinfo", VinDecoder.describe(vin));
        reportDataObject.addProperty("odometer", Utils.getFormattedOdometerForDisplay(currOdometer));

        reportDataObject.addProperty("scanpassed", getSmogCheckPassStatus(passedStatus));
        reportDataObject.addProperty("scanpassedImage", getSmogCheckPassStatusImage(passedStatus));
        // Same message choice as the model overload: only PASSED gets the ready message.
        String smogCheckString = (passedStatus == SmogCheckReport.SmogScanStatus.PASSED) ?
                "You can now have your vehicle Smog Checked" :
                "Address issues below before Smog Check";
        reportDataObject.addProperty("smogCheckString", smogCheckString);
        reportDataObject.addProperty("millightstatus", milStatus ? "On" : "Off");
        // Same MIL mapping as above: lamp on gives the warning icon, lamp off gives the pass icon.
        reportDataObject.addProperty("milicon", smogCheckIconHelper(true, !milStatus));

        reportDataObject.addProperty("numconfirmed", numConfirmed);
        reportDataObject.addProperty("numpending", numPending);
        reportDataObject.addProperty("confirmedicon", getNumConfirmedTCIcon(numConfirmed));
        reportDataObject.addProperty("pendingicon", getNumPendingTCIcon(numPending));

        reportDataObject.add("commondata", constructSmogCheckReportCommonIMElement(
                smogCheckReport.MisfireAvailable,
                smogCheckReport.MisfireComplete,
                smogCheckReport.FuelSystemAvailable,
                smogCheckReport.FuelSystemComplete,
                smogCheckReport.ComprehensiveComponentAvailable,
                smogCheckReport.ComprehensiveComponentComplete,
                smogCheckReport.EGRorVVTAvailable,
                smogCheckReport.EGRorVVTComplete
        ));

        appendSmogCheckReportEngineData(reportDataObject,
                smogCheckReport.CatalystAvailable,
                smogCheckReport.CatalystComplete,
                smogCheckReport.HeatedCatalystAvailable,
                smogCheckReport.HeatedCatalystComplete,
                smogCheckReport.EVAPSystemAvailable,
                smogCheckReport.EVAPSystemComplete,
                smogCheckReport.SecondaryAirSystemAvailable,
                smogCheckReport.SecondaryAirComplete,
                smogCheckReport.ACRefrigerantAvailable,
                smogCheckReport.ACRefrigerantComplete,
                smogCheckReport.OxygenSensorAvailable,
                smogCheckReport.OxygenSensorComplete,
                smogCheckReport.OxygenSensorHeaterAvailable,
                smogCheckReport.OxygenSensorHeaterComplete,
                smogCheckReport.NMHCCatalystAvailable,
                smogCheckReport.NMHCCatalystComplete,
                smogCheckReport.NOXAfterTreatmentAvailable,
                smogCheckReport.NOXAfterTreatmentComplete,
                smogCheckReport.BoostPressureSystemAvailable,
                smogCheckReport.BoostPressureSystemComplete,
                smogCheckReport.ExhaustGasSensorAvailable,
                smogCheckReport.ExhaustGasSensorComplete,
                smogCheckReport.PMFilterAvailable,
                smogCheckReport.PMFilterComplete,
                smogCheckReport.CompressionIgnitionMonitoringSupported);

        jsonObject.add("data", reportDataObject);
        return jsonObject;
    }

    /**
     * Writes exactly one of two layouts into reportObject. When compression monitoring is not
     * supported it sets "enginetitle" to "Spark" and adds seven spark-ignition rows. Otherwise it
     * sets "monitortitle" to "Compression" and adds five compression rows. Both layouts store
     * their array under the same "enginedata" key, so only the title key differs between them.
     * Each flag that is read is unboxed into the boolean helper parameters and must be non-null.
     */
    private static void appendSmogCheckReportEngineData(JsonObject reportObject, Boolean catalystAvailable,
            Boolean catalystComplete, Boolean heatedCatalystAvailable, Boolean heatedCatalystComplete,
            Boolean evapSystemAvailable, Boolean evapSystemComplete, Boolean secondaryAirSystemAvailable,
            Boolean secondaryAirSystemComplete, Boolean acRefrigerantAvailable, Boolean acRefrigerantComplete,
            Boolean oxygenSensorAvailable, Boolean oxygenSensorComplete, Boolean oxygenSensorHeaterAvailable,
            Boolean oxygenSensorHeaterComplete, Boolean nmhcCatalystAvailable, Boolean nmhcCatalystComplete,
            Boolean nOxAfterTreatmentAvailable, Boolean nOxAfterTreatmentComplete,
            Boolean boostPressureSystemAvailable, Boolean boostPressureSystemComplete,
            Boolean exhaustGasSensorAvailable, Boolean exhaustGasSensorComplete, Boolean pmFilterAvailable,
            Boolean pmFilterComplete, Boolean compressionIgnitionMonitoringSupported) {
        // The negation unboxes the flag, so a null value here throws NullPointerException before
        // any property is written.
        if (!compressionIgnitionMonitoringSupported) {
            reportObject.addProperty("enginetitle", "Spark");
            var engineDataElement = new JsonArray();
            // Worked example: catalystAvailable true and catalystComplete false give the status
            // "Catalyst Test is NOT complete" with the warning icon.
            engineDataElement.add(createStatusElementWithIcon(
                    "Catalyst Test is " + smogCheckStatusHelper(catalystAvailable, catalystComplete),
                    smogCheckIconHelper(catalystAvailable, catalystComplete)));
            engineDataElement.add(createStatusElementWithIcon(
                    "Heated Catalyst Test is " + smogCheckStatusHelper(heatedCatalystAvailable, heatedCatalystComplete),
                    smogCheckIconHelper(heatedCatalystAvailable, heatedCatalystComplete)));
            engineDataElement.add(createStatusElementWithIcon(
                    "Evaporative System Test is " + smogCheckStatusHelper(evapSystemAvailable, evapSystemComplete),
                    smogCheckIconHelper(evapSystemAvailable, evapSystemComplete)));
            engineDataElement.add(createStatusElementWithIcon(
                    "Secondary Air System Test is " + smogCheckStatusHelper(secondaryAirSystemAvailable,
                            secondaryAirSystemComplete),
                    smogCheckIconHelper(secondaryAirSystemAvailable, secondaryAirSystemComplete)));
            engineDataElement.add(createStatusElementWithIcon(
                    "A/C Refrigerant Test is " + smogCheckStatusHelper(acRefrigerantAvailable, acRefrigerantComplete),
                    smogCheckIconHelper(acRefrigerantAvailable, acRefrigerantComplete)));
            engineDataElement.add(createStatusElementWithIcon(
                    "Oxygen Sensor Test is " + smogCheckStatusHelper(oxygenSensorAvailable, oxygenSensorComplete),
                    smogCheckIconHelper(oxygenSensorAvailable, oxygenSensorComplete)));
            engineDataElement.add(createStatusElementWithIcon("Oxygen Sensor Heater Test is " +
                    smogCheckStatusHelper(oxygenSensorHeaterAvailable, oxygenSensorHeaterComplete),
                    smogCheckIconHelper(oxygenSensorHeaterAvailable, oxygenSensorHeaterComplete)));
            // Rows appear in the order they were added: catalyst, heated catalyst, evaporative,
            // secondary air, A/C refrigerant, oxygen sensor, oxygen sensor heater.
            reportObject.add("enginedata", engineDataElement);
        } else {
            // The title key here is "monitortitle", not "enginetitle", so only one of the two keys
            // exists in a given request.
            reportObject.addProperty("monitortitle", "Compression");
            var monitorDataElement = new JsonArray();
            monitorDataElement.add(createStatusElementWithIcon(
                    "NMHC Catalyst Test is " + smogCheckStatusHelper(nmhcCatalystAvailable, nmhcCatalystComplete),
                    smogCheckIconHelper(nmhcCatalystAvailable, nmhcCatalystComplete)));
            monitorDataElement.add(createStatusElementWithIcon(
                    "NOx Aftertreatment Test is " + smogCheckStatusHelper(nOxAfterTreatmentAvailable,
                            nOxAfterTreatmentComplete),
                    smogCheckIconHelper(nOxAfterTreatmentAvailable, nOxAfterTreatmentComplete)));
            monitorDataElement.add(createStatusElementWithIcon(
                    "Boost Pressure System Test is " + smogCheckStatusHelper(boostPressureSystemAvailable,
                            boostPressureSystemComplete),
                    smogCheckIconHelper(boostPressureSystemAvailable, boostPressureSystemComplete)));
            monitorDataElement.add(createStatusElementWithIcon(
                    "Exhaust Gas Sensor Test is " + smogCheckStatusHelper(exhaustGasSensorAvailable,
                            exhaustGasSensorComplete),
                    smogCheckIconHelper(exhaustGasSensorAvailable, exhaustGasSensorComplete)));
            monitorDataElement.add(createStatusElementWithIcon(
                    "PM Filter Test is " + smogCheckStatusHelper(pmFilterAvailable, pmFilterComplete),
                    smogCheckIconHelper(pmFilterAvailable, pmFilterComplete)));
            // Rows appear in this order: NMHC catalyst, NOx aftertreatment, boost pressure,
            // exhaust gas sensor, PM filter.
            reportObject.add("enginedata", monitorDataElement);
        }
    }

    /**
     * Builds the four common rows that are always present. A monitor that is not available is
     * still listed, with "not applicable" text and the not-applicable icon, rather than being
     * dropped.
     */
    private static JsonArray constructSmogCheckReportCommonIMElement(Boolean misfireAvailable,
            Boolean misfireComplete, Boolean fuelSystemAvailable, Boolean fuelSystemComplete,
            Boolean comprehensiveComponentAvailable, Boolean comprehensiveComponentComplete,
            Boolean egrOrVvtAvailable, Boolean egrOrVvtComplete) {
        var jsonArray = new JsonArray();
        jsonArray.add(createStatusElementWithIcon(
                "Misfire Test is " + smogCheckStatusHelper(misfireAvailable, misfireComplete),
                smogCheckIconHelper(misfireAvailable, misfireComplete)));
        jsonArray.add(createStatusElementWithIcon(
                "Fuel System Test is " + smogCheckStatusHelper(fuelSystemAvailable, fuelSystemComplete),
                smogCheckIconHelper(fuelSystemAvailable, fuelSystemComplete)));
        jsonArray.add(createStatusElementWithIcon(
                "Comprehensive Component Test is " + smogCheckStatusHelper(comprehensiveComponentAvailable,
                        comprehensiveComponentComplete),
                smogCheckIconHelper(comprehensiveComponentAvailable, comprehensiveComponentComplete)));
        jsonArray.add(createStatusElementWithIcon(
                "EGR and/or VVT System Test is " + smogCheckStatusHelper(egrOrVvtAvailable, egrOrVvtComplete),
                smogCheckIconHelper(egrOrVvtAvailable, egrOrVvtComplete)));
        return jsonArray;
    }

    /**
     * Each row is an object with exactly two keys, "status" for the sentence and "icon" for the
     * image tag, which the template reads per array entry.
     */
    private static JsonObject createStatusElementWithIcon(String name, String icon) {
        var jsonObject = new JsonObject();
        jsonObject.addProperty("status", name);
        jsonObject.addProperty("icon", icon);
        return jsonObject;
    }

    /**
     * Any non-zero count, including a negative one, gives the fail icon; only zero gives the pass
     * icon. For example, 2 confirmed codes give icon_fail.
     */
    public static String getNumConfirmedTCIcon(int numConfirmed) {
        String tcIcon;
        if (numConfirmed != 0) {
            tcIcon = "[userImage:Icons/icon_fail.png]";
        } else {
            tcIcon = "[userImage:Icons/icon_pass.png]";
        }
        return tcIcon;
    }

    /**
     * Same zero test as the confirmed-code icon, but a non-zero pending count gives the warning
     * icon instead of the fail icon; for example, 1 pending code gives icon_warning.
     */
    public static String getNumPendingTCIcon(int numPending) {
        String tcIcon;
        if (numPending != 0) {
            tcIcon = "[userImage:Icons/icon_warning.png]";
        } else {
            tcIcon = "[userImage:Icons/icon_pass.png]";
        }
        return tcIcon;
    }

    /**
     * Checks PASSED, FAILED and INCOMPLETE in turn. Any other constant, and null, falls through to
     * "Not Run", since the == comparisons never dereference the argument.
     */
    public static String getSmogCheckPassStatus(SmogCheckReport.SmogScanStatus passedStatus) {
        if (passedStatus == SmogCheckReport.SmogScanStatus.PASSED) {
            return "Passed";
        } else if (passedStatus == SmogCheckReport.SmogScanStatus.FAILED) {
            return "Failed";
        } else if (passedStatus == SmogCheckReport.SmogScanStatus.INCOMPLETE) {
            return "Incomplete";
        } else {
            return "Not Run";
        }
    }

    /**
     * Mirrors the status label order so each label has its own icon: PASSED gives pass, FAILED
     * gives fail, INCOMPLETE gives warning, and anything else, including null, gives the
     * not-applicable icon.
     */
    public static String getSmogCheckPassStatusImage(SmogCheckReport.SmogScanStatus passedStatus) {
        if (passedStatus == SmogCheckReport.SmogScanStatus.PASSED) {
            return "[userImage:Icons/icon_pass.png]";
        } else if (passedStatus == SmogCheckReport.SmogScanStatus.FAILED) {
            return "[userImage:Icons/icon_fail.png]";
        } else if (passedStatus == SmogCheckReport.SmogScanStatus.INCOMPLETE) {
            return "[userImage:Icons/icon_warning.png]";
        } else {
            return "[userImage:Icons/icon_na.png]";
        }
    }

    /**
     * Has three outcomes. Not available gives the not-applicable icon whatever the complete flag
     * says. Available but not complete gives the warning icon. Available and complete gives the
     * pass icon. Each result is a tag string naming an image under Icons/.
     */
    public static String smogCheckIconHelper(boolean isAvailable, boolean isComplete) {
        if (!isAvailable) {
            return "[userImage:Icons/icon_na.png]";
        }
        if (isAvailable && !isComplete) {
            return "[userImage:Icons/icon_warning.png]";
        }
        return "[userImage:Icons/icon_pass.png]";
    }

    /**
     * Uses the same three cases as the icon helper so each row's text and icon agree: (false, any)
     * gives "not applicable", (true, true) gives "complete", and (true, false) gives "NOT
     * complete".
     */
    public static String smogCheckStatusHelper(boolean isAvailable, boolean isComplete) {
        if (!isAvailable) {
            return "not applicable";
        }
        if (isAvailable && isComplete) {
            return "complete";
        }
        return "NOT complete";
    }
}
