/*
 * Holds the result of one smog check scan as an immutable value. It carries vehicle identity, the
 * MIL light fields, confirmed and pending counts, a scan status typed by SmogCheckReport, optional
 * display names and image references, and lists of CommonData and EngineData. The remaining
 * booleans come in Available and Complete pairs, one pair per named system, and each is false
 * unless the caller sets it. Only the id and a timestamp are handed up to Report, so code that
 * holds the base type sees none of the scan details.
 */
package com.sybedor.miravik.reports.model.smog

import com.sybedor.miravik.reports.legacy.SmogCheckReport
import com.sybedor.miravik.reports.model.Report
import kotlinx.datetime.Instant as ReportInstant

/**
 * Callers must pass every field that has no default, including milLightOn, numConfirmed,
 * numPending and scanStatus. Because this is a data class, equality, hashCode and copy cover every
 * constructor field, so two reports with the same id but different flags are not equal. Report
 * receives the date as epoch milliseconds; a null date becomes 0L, while 1970-01-01T00:00:02Z
 * gives 2000.
 */
data class SmogReport(
    override val id: String,
    val date: ReportInstant?,
    val engine: String?,
    val make: String?,
    val model: String?,
    val odometer: Double?,
    val vin: String?,
    val year: Long?,
    val accessKey: String? = null,
    val outputName: String? = null,
    val templateName: String? = null,
    val confirmedIcon: String? = null,
    val engineTitle: String? = null,
    val milIcon: String? = null,
    val milLightStatus: String? = null,
    val milLightOn: Boolean,
    val numConfirmed: Long?,
    val numPending: Long?,
    val scanStatus: SmogCheckReport.SmogScanStatus,
    val pendingIcon: String? = null,
    val scanPassedImage: String? = null,
    val smogCheckString: String? = null,
    val commonData: List<CommonData>? = null,
    val engineData: List<EngineData>? = null,
    val misfireAvailable: Boolean = false,
    val misfireComplete: Boolean = false,
    val fuelSystemAvailable: Boolean = false,
    val fuelSystemComplete: Boolean = false,
    val comprehensiveComponentAvailable: Boolean = false,
    val comprehensiveComponentComplete: Boolean = false,
    val egrOrVvtAvailable: Boolean = false,
    val egrOrVvtComplete: Boolean = false,
    val catalystAvailable: Boolean = false,
    val catalystComplete: Boolean = false,
    val heatedCatalystAvailable: Boolean = false,
    val heatedCatalystComplete: Boolean = false,
    val evapSystemAvailable: Boolean = false,
    val evapSystemComplete: Boolean = false,
    val secondaryAirSystemAvailable: Boolean = false,
    val secondaryAirSystemComplete: Boolean = false,
    val acRefrigerantAvailable: Boolean = false,
    val acRefrigerantComplete: Boolean = false,
    val oxygenSensorAvailable: Boolean = false,
    val oxygenSensorComplete: Boolean = false,
    val oxygenSensorHeaterAvailable: Boolean = false,
    val oxygenSensorHeaterComplete: Boolean = false,
    val nmhcCatalystAvailable: Boolean = false,
    val nmhcCatalystComplete: Boolean = false,
    val noxAfterTreatmentAvailable: Boolean = false,
    val noxAfterTreatmentComplete: Boolean = false,
    val boostPressureSystemAvailable: Boolean = false,
    val boostPressureSystemComplete: Boolean = false,
    val exhaustGasSensorAvailable: Boolean = false,
    val exhaustGasSensorComplete: Boolean = false,
    val pmFilterAvailable: Boolean = false,
    val pmFilterComplete: Boolean = false,
    val compressionIgnitionMonitoringSupported: Boolean = false
) : Report(
    id,
    date?.toEpochMilliseconds() ?: 0L
)
