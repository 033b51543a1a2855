/*
 * Nested in HealthCheckBody under "smogInfo", it holds two string lists, incomplete and complete,
 * and the milOn flag.
 */
package com.sybedor.miravik.health_check.log_request.request_body

import annotations.Json
import annotations.JsonClass

/**
 * Both lists are non-null, so an empty list is written as an array.
 */
@JsonClass(generateAdapter = true)
data class SmogInfo(
    @Json(name = "incomplete")
    val incomplete: List<String>,
    @Json(name = "complete")
    val complete: List<String>,
    @Json(name = "milOn")
    val milOn: Boolean,
)
