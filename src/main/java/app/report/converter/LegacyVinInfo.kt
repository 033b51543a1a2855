package app.report.converter

import com.sybedor.miravik.utils.VinDecoder

/*
 * Vehicle fields the legacy-report converters take from a report's VIN: the stored vehicle
 * information first ("Make", "Model", "Model Year"), then what the VIN itself encodes
 * (manufacturer, model year). A null VIN gives null.
 */

fun String?.getMake(): String? =
    this?.let { VinDecoder.decode(it)["Make"] ?: VinDecoder.manufacturerFromVin(it) }

fun String?.getModel(): String? =
    this?.let { VinDecoder.decode(it)["Model"] }

/**
 * The model year as text, or null when neither the stored information nor the VIN gives one.
 */
fun String?.getYear(): String? =
    this?.let {
        VinDecoder.decode(it)["Model Year"]
            ?: com.sybedor.core.vehicle.VinDecoder.modelYearFromVin(it).takeIf { year -> year > 0 }?.toString()
    }

/**
 * The model year as the number stored in the reports' "year" field.
 */
fun String?.vinStringToFirebaseNumeric(): Int? = getYear()?.trim()?.toIntOrNull()
