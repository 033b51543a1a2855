/*
 * Turns monitor availability and completion flag pairs into firebase report rows. Each row pairs
 * an icon with a sentence "<name> Test is <status>", and both come from SmogCheckJsonParser's
 * helpers, so the firebase and docmosis reports agree row for row.
 * constructSmogCheckReportCommonIMElement takes the shared monitors as explicit flag pairs.
 * constructEngineData reads the engine monitors from a SmogReport and picks the spark or the
 * compression-ignition set. icon and status format every row; engine wraps them into EngineData.
 */
package com.sybedor.miravik.data.models.smog

import com.sybedor.miravik.data.parsers.SmogCheckJsonParser
import com.sybedor.miravik.reports.legacy.SmogReport
import com.sybedor.miravik.reports.model.smog.firebase.CommonData
import com.sybedor.miravik.reports.model.smog.firebase.EngineData

/**
 * Builds the smog monitor rows as firebase CommonData/EngineData items, with the same sentences,
 * icons and row order as the docmosis JSON written by SmogCheckJsonParser.
 */
object FirebaseSmogReport {

    /**
     * The monitor rows shown for every vehicle: misfire, fuel system, comprehensive component and
     * EGR/VVT, in that order.
     */
    fun constructSmogCheckReportCommonIMElement(
        misfireAvailable: Boolean, misfireComplete: Boolean,
        fuelSystemAvailable: Boolean, fuelSystemComplete: Boolean,
        comprehensiveComponentAvailable: Boolean, comprehensiveComponentComplete: Boolean,
        egrOrVvtAvailable: Boolean, egrOrVvtComplete: Boolean
    ): List<CommonData> = listOf(
        CommonData(icon(misfireAvailable, misfireComplete), status("Misfire", misfireAvailable, misfireComplete)),
        CommonData(icon(fuelSystemAvailable, fuelSystemComplete), status("Fuel System", fuelSystemAvailable, fuelSystemComplete)),
        CommonData(icon(comprehensiveComponentAvailable, comprehensiveComponentComplete),
            status("Comprehensive Component", comprehensiveComponentAvailable, comprehensiveComponentComplete)),
        CommonData(icon(egrOrVvtAvailable, egrOrVvtComplete), status("EGR and/or VVT System", egrOrVvtAvailable, egrOrVvtComplete))
    )

    /**
     * Seven spark monitors, or the five compression-ignition monitors when the report says
     * compression-ignition monitoring is supported.
     */
    fun constructEngineData(report: SmogReport): List<EngineData> =
        if (!report.CompressionIgnitionMonitoringSupported) listOf(
            engine("Catalyst", report.CatalystAvailable, report.CatalystComplete),
            engine("Heated Catalyst", report.HeatedCatalystAvailable, report.HeatedCatalystComplete),
            engine("Evaporative System", report.EVAPSystemAvailable, report.EVAPSystemComplete),
            engine("Secondary Air System", report.SecondaryAirSystemAvailable, report.SecondaryAirComplete),
            engine("A/C Refrigerant", report.ACRefrigerantAvailable, report.ACRefrigerantComplete),
            engine("Oxygen Sensor", report.OxygenSensorAvailable, report.OxygenSensorComplete),
            engine("Oxygen Sensor Heater", report.OxygenSensorHeaterAvailable, report.OxygenSensorHeaterComplete)
        ) else listOf(
            engine("NMHC Catalyst", report.NMHCCatalystAvailable, report.NMHCCatalystComplete),
            engine("NOx Aftertreatment", report.NOXAfterTreatmentAvailable, report.NOXAfterTreatmentComplete),
            engine("Boost Pressure System", report.BoostPressureSystemAvailable, report.BoostPressureSystemComplete),
            engine("Exhaust Gas Sensor", report.ExhaustGasSensorAvailable, report.ExhaustGasSensorComplete),
            engine("PM Filter", report.PMFilterAvailable, report.PMFilterComplete)
        )

    /**
     * Builds one engine monitor row; the common rows build CommonData inline from the same icon
     * and status helpers, so both lists share one format.
     */
    private fun engine(name: String, available: Boolean, complete: Boolean) =
        EngineData(icon(available, complete), status(name, available, complete))

    /**
     * The icon depends only on the two flags; the choice is made in SmogCheckJsonParser, so
     * changing it there changes both report formats together.
     */
    private fun icon(available: Boolean, complete: Boolean) =
        SmogCheckJsonParser.smogCheckIconHelper(available, complete)

    /**
     * For example name "Catalyst" gives "Catalyst Test is " followed by whatever
     * smogCheckStatusHelper returns for that flag pair; the space before the status comes from
     * this literal.
     */
    private fun status(name: String, available: Boolean, complete: Boolean) =
        "$name Test is " + SmogCheckJsonParser.smogCheckStatusHelper(available, complete)
}
