package com.sybedor.miravik.health_check.generate_pdf.request_body

import annotations.Json
import annotations.JsonClass

@JsonClass(generateAdapter = true)
data class RequestBody(
    @Json(name = "accessKey") val accessKey: String,
    @Json(name = "templateName") val templateName: String,
    @Json(name = "outputName") val outputName: String,
    @Json(name = "data") val data: Data
)
