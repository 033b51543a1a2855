/*
 * Describes one module in a Module list inside HealthCheckBody. It carries its request and
 * response ids as strings and its codes as a list of Result.
 */
package com.sybedor.miravik.health_check.log_request.request_body

import annotations.Json
import annotations.JsonClass

/**
 * This category belongs to the module and is separate from the body-level category.
 */
@JsonClass(generateAdapter = true)
data class Module(
    @Json(name = "acronym")
    val acronym: String,
    @Json(name = "description")
    val description: String,
    @Json(name = "requestId")
    val requestId: String,
    @Json(name = "responseId")
    val responseId:String,
    @Json(name = "results")
    val results: List<Result>,
    @Json(name = "category")
    val category: String,
)
