package com.sybedor.miravik.health_check.generate_pdf.request_body

import annotations.Json
import annotations.JsonClass

/**
 * numOfCodes is sent as given; nothing here keeps it equal to codes.size.
 */
@JsonClass(generateAdapter = true)
data class Module(
    @Json(name = "modulename") val name: String,
    @Json(name = "numcodes") val numOfCodes: Int,
    @Json(name = "code") val codes: List<Code>
)
