/*
 * Builds a ModeSixReport from a raw Mode Six report read from Firebase, keyed by the given id. The
 * metadata supplies the date, vehicle fields and odometer. The value section supplies the output
 * and template names and the info rows, each copied into the report-side ModeSixInfo. The whole
 * input is also serialized back to JSON for ModeSixJsonParser.
 */
package com.sybedor.miravik.reports.model.mode_six.firebase

import kotlinx.datetime.Instant as ReportInstant
import app.reports.ReportModelBuilder
import com.google.gson.Gson
import com.sybedor.miravik.data.parsers.ModeSixJsonParser
import com.sybedor.miravik.reports.model.mode_six.ModeSixReport

class ModeSixReportReportModelBuilder() : ReportModelBuilder<RawFirebaseModeSixReport, ModeSixReport>() {
    override fun buildFromFirebase(id: String, input: RawFirebaseModeSixReport): ModeSixReport {
        // A missing metadata or date passes null to buildInstant.
        val instant: ReportInstant? = buildInstant(dateString = input.metadata?.date)
        // Gson serializes the entire raw input, metadata and value together, into one string.
        val jsonResponse = Gson().toJson(input)
        val file = ModeSixJsonParser.fromDocmosisJsonString(jsonResponse)
        file.setFirebaseId(id)
        // isCan is true when tid contains "TID", false when it does not, and null when tid is
        // null. A missing data or modesixinfo list yields an empty list.
        return ModeSixReport(
            id = id,
            date = instant,
            engine = input.metadata?.engine,
            make = input.metadata?.make,
            model = input.metadata?.model,
            odometer = input.metadata?.odometer?.toDouble(),
            vin = input.metadata?.vin,
            year = input.metadata?.year,
            outputName = input.value?.outputName,
            templateName = input.value?.templateName,
            modeSixInfo = input.value?.data?.modesixinfo?.map { info ->
                com.sybedor.miravik.reports.model.mode_six.ModeSixInfo(
                    icon = info.icon,
                    max = info.max,
                    middescription = info.middescription,
                    min = info.min,
                    status = info.status,
                    tid = info.tid,
                    mid = info.mid,
                    tiddescription = info.tiddescription,
                    value = info.value,
                    isCan = info.tid?.contains("TID")
                )
            } ?: emptyList()
        )
    }
}
