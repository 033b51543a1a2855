/*
 * Holds one code entry as three strings, n, status and description, and is nested inside a
 * Module's codes list.
 */
package com.sybedor.miravik.health_check.generate_pdf.request_body

import annotations.Json
import annotations.JsonClass

@JsonClass(generateAdapter = true)
data class Code(
    @Json(name = "n") val n: String,
    @Json(name = "status") val status: String,
    @Json(name = "description") val description: String
)
