/*
 * Holds the service's health-check reply, whose nullable pdf field carries the report link.
 */
package com.sybedor.miravik.health_check.log_request

import annotations.Json
import annotations.JsonClass

@JsonClass(generateAdapter = true)
class RawHealthCheckResponseBody(
    @Json(name = "pdf") val pdf: String?
)
