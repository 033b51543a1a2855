/*
 * Holds one code within a Module's results, together with its description and status, all as
 * strings.
 */
package com.sybedor.miravik.health_check.log_request.request_body

import annotations.Json
import annotations.JsonClass

@JsonClass(generateAdapter = true)
data class Result(
    @Json(name = "code")
    val code: String,
    @Json(name = "codeDescription")
    val codeDescription: String,
    @Json(name = "status")
    val status: String
)
