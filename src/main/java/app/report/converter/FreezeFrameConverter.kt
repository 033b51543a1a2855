/*
 * Turns a legacy freeze-frame report into the newer FreezeFrameReport model. The legacy object
 * holds its frame entries as a JSON string. toFreezeFrameReport parses that string with Gson,
 * walks data.ffdata and builds one FfData per entry. It then fills the other fields directly from
 * the legacy VIN, date, timestamp and odometer. Parse failures are logged and swallowed, so a
 * report is still returned, holding whatever entries were read.
 */
package app.report.converter

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sybedor.miravik.data.parsers.FreezeFrameJsonParser
import com.sybedor.miravik.reports.legacy.FreezeFrameReport
import com.sybedor.miravik.reports.model.freeze_frame.FfData
import com.sybedor.miravik.utils.DateUtils
import com.sybedor.miravik.utils.FileLogger
import com.sybedor.miravik.utils.VinDecoder
import conversion.LegacyReportConverter

class FreezeFrameConverter : LegacyReportConverter() {
    /**
     * The cast throws ClassCastException for any input other than a legacy FreezeFrameReport.
     */
    override fun convert(legacyReport: Any, filename: String): Any {
        return toFreezeFrameReport(legacyReport as FreezeFrameReport, filename)
    }

    fun toFreezeFrameReport(
        legacyReport: FreezeFrameReport,
        filename: String
    ): com.sybedor.miravik.reports.model.freeze_frame.FreezeFrameReport {
        val modeItems: MutableList<FfData> = ArrayList()
        val gson = Gson()
        try {
            // If the string is not a JSON object, or its "data" member is missing or not an
            // object, this throws and control jumps to the catch.
            val jsonDataReportObject = gson.fromJson<JsonObject>(
                legacyReport.jsonDataString,
                JsonObject::class.java
            )["data"] as JsonObject
            val jsonDataObj = jsonDataReportObject.asMap()["ffdata"]
            // If "ffdata" is missing, the array is null, the list stays empty and nothing is
            // logged. If "ffdata" is present but is not an array, asJsonArray throws.
            val jsonDataArray = jsonDataObj?.asJsonArray

            // Items parsed before a failure are kept
            jsonDataArray?.map { it.asJsonObject }
                ?.forEach {
                    // An entry that lacks description, pid or value gives a null element, and
                    // asString on it throws. With three entries where the second has no pid, only
                    // the first is kept and the error is logged.
                    modeItems.add(
                        FfData(
                            it["description"].asString,
                            it["pid"].asString,
                            it["value"].asString
                        )
                    )
                }
        } catch (e: Exception) {
            FileLogger.error("LegacyFreezeFrameConverter", "Error parsing freeze frame report")
        }

        // This runs even after a parse failure. The numeric id argument is null when the VIN
        // conversion returns null.
        return com.sybedor.miravik.reports.model.freeze_frame.FreezeFrameReport(
            filename,
            legacyReport.VIN.vinStringToFirebaseNumeric()?.toLong(),
            legacyReport.VIN.getMake(),
            DateUtils.fromJavaDate(legacyReport.getDate()),
            legacyReport.VIN,
            modeItems,
            "NzlhZjExYWUtYWMwMi00MmIwLTkxYjAtMTU2Y2RmZWQ2NjQxOjg2MjI3NjQ",
            FreezeFrameJsonParser.getFFOutputFileName(legacyReport.timeStamp),
            "freeze_frame_new_design.docx",
            legacyReport.Odometer,
            VinDecoder.describe(legacyReport.vin)
        )

    }
}
