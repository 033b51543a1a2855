package com.sybedor.miravik.health_check.generate_pdf.request_body

import annotations.Json
import annotations.JsonClass

/**
 * Wire keys differ from property names for "vehicleinfo" and "module"; odometer and date are sent
 * as plain strings.
 */
@JsonClass(generateAdapter = true)
data class Data(
    @Json(name = "vin") val vin: String,
    @Json(name = "odometer") val odometer: String,
    @Json(name = "vehicleinfo") val vehicleInfo: String,
    @Json(name = "date") val date: String,
    @Json(name = "module") val modules: List<Module>
)
