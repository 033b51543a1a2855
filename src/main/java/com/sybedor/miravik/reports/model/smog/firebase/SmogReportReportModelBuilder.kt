/*
 * Turns one raw Firebase smog-check record into a SmogReport. The single override reads vehicle
 * details from the record's metadata and maps the scan-result string to a status enum. It copies
 * the icons, light status and counts, then derives pairs of "Available" and "Complete" booleans
 * for each monitor by searching the status text of the common and engine data lists for keywords.
 * Nothing is stored between calls, so each result depends only on the id and record passed in.
 */
package com.sybedor.miravik.reports.model.smog.firebase

import com.sybedor.miravik.reports.legacy.SmogCheckReport
import com.sybedor.miravik.reports.model.smog.SmogReport
import java.text.ParseException
import app.reports.ReportModelBuilder

/**
 * Fixes the builder's type arguments to the raw Firebase smog record and the SmogReport model; it
 * declares no fields of its own.
 */
class SmogReportReportModelBuilder : ReportModelBuilder<RawFirebaseSmogReport, SmogReport>() {
    /**
     * The annotation makes Java callers see ParseException as a checked exception, while Kotlin
     * callers are not forced to catch it.
     */
    @Throws(ParseException::class)
    override fun buildFromFirebase(id: String, input: RawFirebaseSmogReport): SmogReport {
        // Metadata is nullable, so a null date can reach buildInstant when the record has no
        // metadata.
        val builtDate = buildInstant(input.metadata?.date)

        // The match is exact and case-sensitive, so "passed" or "FAILED" fall to the else branch.
        // "Warning", null and any other string yield NOT_RUN.
        val smogScanStatus = when (input.value?.data?.scanpassed) {
            "Passed" -> SmogCheckReport.SmogScanStatus.PASSED
            "Warning" -> SmogCheckReport.SmogScanStatus.NOT_RUN
            "Incomplete" -> SmogCheckReport.SmogScanStatus.INCOMPLETE
            "Failed" -> SmogCheckReport.SmogScanStatus.FAILED
            else -> SmogCheckReport.SmogScanStatus.NOT_RUN
        }

        // Null entries are dropped and a missing list becomes empty. As a result, commonData is
        // never null in the report, and every flag derived from it is simply false when there is
        // no data.
        val commonData = input.value?.data?.commondata?.filterNotNull() ?: listOf()
        // Unlike commonData, a missing list stays null, so the report's engineData is null and
        // each engine-derived flag falls back to false through its ?: false.
        val engineData = input.value?.data?.enginedata?.filterNotNull()


        // Each monitor pair scans one list, and a null status counts as an empty string.
        // "Available" is true when any entry names the monitor and does not end with "is not
        // applicable", so an entry reading "Misfire … is not complete" still makes
        // misfireAvailable true. The Oxygen Sensor checks exclude "Oxygen Sensor Heater" because
        // that text contains "Oxygen Sensor". For example, "Oxygen Sensor Heater is complete" sets
        // only oxygenSensorHeaterComplete. Catalyst uses startsWith, so "Heated Catalyst is
        // complete" leaves the catalyst flags false. milLightOn is true only for "ON" or "On".
        return SmogReport(
            id = id,
            date = builtDate,
            engine = input.metadata?.engine,
            make = input.metadata?.make,
            model = input.metadata?.model,
            odometer = input.metadata?.odometer,
            vin = input.metadata?.vin,
            year = input.metadata?.year,
            confirmedIcon = input.value?.data?.confirmedicon,
            engineTitle = input.metadata?.engine,
            milIcon = input.value?.data?.milicon,
            milLightStatus = input.value?.data?.millightstatus,
            milLightOn = input.value?.data?.millightstatus == "ON" || input.value?.data?.millightstatus == "On",
            numConfirmed = input.value?.data?.numconfirmed,
            numPending = input.value?.data?.numpending,
            scanStatus = smogScanStatus,
            pendingIcon = input.value?.data?.pendingicon,
            scanPassedImage = input.value?.data?.scanpassedImage,
            smogCheckString = input.value?.data?.smogCheckString,
            commonData = commonData.map { com.sybedor.miravik.reports.model.smog.CommonData(icon = it.icon, status = it.status) },
            engineData = engineData?.map { com.sybedor.miravik.reports.model.smog.EngineData(icon = it.icon, status = it.status) },
            misfireAvailable = commonData.any { (it.status ?: "").contains("Misfire") && !(it.status ?: "").endsWith("is not applicable") },
            misfireComplete = commonData.any { (it.status ?: "").startsWith("Misfire") && (it.status ?: "").endsWith("is complete") },
            fuelSystemAvailable = commonData.any { (it.status ?: "").contains("Fuel System") && !(it.status ?: "").endsWith("is not applicable") },
            fuelSystemComplete = commonData.any { (it.status ?: "").contains("Fuel System") && (it.status ?: "").endsWith("is complete") },
            comprehensiveComponentAvailable = commonData.any { (it.status ?: "").contains("Comprehensive Component") && !(it.status ?: "").endsWith("is not applicable") },
            comprehensiveComponentComplete = commonData.any { (it.status ?: "").contains("Comprehensive Component") && (it.status ?: "").endsWith("is complete") },
            egrOrVvtAvailable = commonData.any { (it.status ?: "").contains("EGR and/or VVT") && !(it.status ?: "").endsWith("is not applicable") },
            egrOrVvtComplete = commonData.any { (it.status ?: "").contains("EGR and/or VVT") && (it.status ?: "").endsWith("is complete") },
            catalystAvailable = engineData?.any { (it.status ?: "").startsWith("Catalyst") && !(it.status ?: "").endsWith("is not applicable") } ?: false,
            catalystComplete = engineData?.any { (it.status ?: "").startsWith("Catalyst") && (it.status ?: "").endsWith("is complete") } ?: false,
            evapSystemAvailable = engineData?.any { (it.status ?: "").contains("Evaporative System") && !(it.status ?: "").endsWith("is not applicable") } ?: false,
            evapSystemComplete = engineData?.any { (it.status ?: "").contains("Evaporative System") && (it.status ?: "").contains("is complete") } ?: false,
            acRefrigerantAvailable = engineData?.any { (it.status ?: "").contains("A/C Refrigerant") && !(it.status ?: "").endsWith("is not applicable") } ?: false,
            acRefrigerantComplete = engineData?.any { (it.status ?: "").contains("A/C Refrigerant") && (it.status ?: "").contains("is complete") } ?: false,
            oxygenSensorHeaterAvailable = engineData?.any { (it.status ?: "").contains("Oxygen Sensor Heater") && !(it.status ?: "").endsWith("is not applicable") } ?: false,
            oxygenSensorHeaterComplete = engineData?.any { (it.status ?: "").contains("Oxygen Sensor Heater") && (it.status ?: "").contains("is complete") } ?: false,
            heatedCatalystAvailable = engineData?.any { (it.status ?: "").contains("Heated Catalyst") && !(it.status ?: "").endsWith("is not applicable") } ?: false,
            heatedCatalystComplete = engineData?.any { (it.status ?: "").contains("Heated Catalyst") && (it.status ?: "").contains("is complete") } ?: false,
            secondaryAirSystemAvailable = engineData?.any { (it.status ?: "").contains("Secondary Air System") && !(it.status ?: "").endsWith("is not applicable") } ?: false,
            secondaryAirSystemComplete = engineData?.any { (it.status ?: "").contains("Secondary Air System") && (it.status ?: "").endsWith("is complete") } ?: false,
            oxygenSensorAvailable = engineData?.any { (it.status ?: "").contains("Oxygen Sensor") && !(it.status ?: "").contains("Oxygen Sensor Heater") && !(it.status ?: "").endsWith("is not applicable") } ?: false,
            oxygenSensorComplete = engineData?.any { (it.status ?: "").contains("Oxygen Sensor") && !(it.status ?: "").contains("Oxygen Sensor Heater") && (it.status ?: "").contains("is complete") } ?: false,
            nmhcCatalystAvailable = commonData.any { (it.status ?: "").contains("???") && !(it.status ?: "").endsWith("is not applicable") },
            nmhcCatalystComplete = commonData.any { (it.status ?: "").contains("???") && (it.status ?: "").contains("is complete") },
            noxAfterTreatmentAvailable = commonData.any { (it.status ?: "").contains("Nox After Treatment") && !(it.status ?: "").endsWith("is not applicable") },
            noxAfterTreatmentComplete = commonData.any { (it.status ?: "").contains("Nox After Treatment") && (it.status ?: "").contains("is complete") },
            boostPressureSystemAvailable = commonData.any { (it.status ?: "").contains("Boost Pressure") && !(it.status ?: "").endsWith("is not applicable") },
            boostPressureSystemComplete = commonData.any { (it.status ?: "").contains("Boost Pressure") && (it.status ?: "").contains("is complete") },
            exhaustGasSensorAvailable = commonData.any { (it.status ?: "").contains("Exhaust Gas") && !(it.status ?: "").endsWith("is not applicable") },
            exhaustGasSensorComplete = commonData.any { (it.status ?: "").contains("Exhaust Gas") && (it.status ?: "").contains("is complete") },
            pmFilterAvailable = commonData.any { (it.status ?: "").contains("???") && !(it.status ?: "").endsWith("is not applicable") },
            pmFilterComplete = commonData.any { (it.status ?: "").contains("???") && (it.status ?: "").contains("is complete") },
        )
    }
}
