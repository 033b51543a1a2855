/*
 * Maps a raw freeze-frame record onto FreezeFrameReport: year, make, VIN, date and odometer come
 * from metadata, while readings, access key, names and vehicle info come from the value's data.
 */
package com.sybedor.miravik.reports.model.freeze_frame.firebase

import com.sybedor.miravik.reports.model.freeze_frame.FfData
import com.sybedor.miravik.reports.model.freeze_frame.FreezeFrameReport

import java.text.ParseException

import app.reports.ReportModelBuilder

class FreezeFrameReportModelBuilder : ReportModelBuilder<RawFirebaseFreezeFrameReport, FreezeFrameReport>() {
    @Throws(ParseException::class)
    override fun buildFromFirebase(
        id: String,
        input: RawFirebaseFreezeFrameReport,
    ): FreezeFrameReport {

        // A missing metadata block passes a null date into buildInstant.
        val instant = buildInstant(input.metadata?.date)
        val year = input.metadata?.year
        val make = input.metadata?.make
        val vin = input.metadata?.vin
        // Any null along value, data or ffdata gives an empty list, so ffData is never null.
        val ffdata = input.value?.data?.ffdata?.map { FfData(it.description, it.pid, it.value) }
            ?: emptyList()
        val accessKey = input.value?.accessKey
        val outputName = input.value?.outputName
        val templateName = input.value?.templateName
        // Odometer is the metadata Double; the string odometer in the data block goes unread.
        val odometer = input.metadata?.odometer
        val vehicleInfo = input.value?.data?.vehicleinfo


        return FreezeFrameReport(
            id = id,
            year = year,
            make = make,
            date = instant,
            vin = vin,
            ffData = ffdata,
            accessKey = accessKey,
            outputName = outputName,
            templateName = templateName,
            odometer = odometer,
            vehicleInfo = vehicleInfo,

            )
    }
}
