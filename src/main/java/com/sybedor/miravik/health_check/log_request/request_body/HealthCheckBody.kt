/*
 * Models the health-check log request sent as a JSON object. Each property carries an @Json name
 * that fixes its wire key, which can differ from the Kotlin name: for example, manufacturer is
 * written as "man" and customerId as "cusID". The body nests one SmogInfo and a list of Module,
 * and each Module holds a list of Result, so the whole report forms a single tree. Only
 * requestType is nullable. Values such as odo and isOdometerMetric are kept as strings rather than
 * numbers.
 */
package com.sybedor.miravik.health_check.log_request.request_body

import annotations.Json
import annotations.JsonClass

@JsonClass(generateAdapter = true)
data class HealthCheckBody(
    @Json(name = "type")
    val type: String,
    @Json(name = "vin")
    val vin: String,
    @Json(name = "ble")
    val ble: Boolean,
    @Json(name = "year")
    val year: Int,
    @Json(name = "man")
    val manufacturer: String,
    @Json(name = "model")
    val model: String,
    @Json(name = "engine")
    val engine: String,
    @Json(name = "obd2")
    val obd2: String,
    @Json(name = "sensorfw")
    val sensorFirmwareVersion: String,
    @Json(name = "cusID")
    val customerId: String,
    @Json(name = "region")
    val region: String,
    @Json(name = "cve")
    val cve: String,
    @Json(name = "cvy")
    val cvy: String,
    @Json(name = "cvm")
    val cvm: String,
    @Json(name = "version")
    val version: String,
    @Json(name = "mac")
    val macAddress: String,
    @Json(name = "timestamp")
    val timestamp: String,
    @Json(name = "accountID")
    val accountId: String,
    @Json(name = "wifi")
    val wifi: Boolean,
    @Json(name = "odo")
    val odo: String,
    @Json(name = "odoIsMetric")
    val isOdometerMetric: String,
    @Json(name = "smogInfo")
    val smogInfo: SmogInfo,
    @Json(name = "timezone")
    val timezone: String,
    @Json(name = "modules")
    val modules: List<Module>,
    @Json(name = "requestType")
    val requestType: Int?,
    @Json(name = "light")
    val light: String,
    @Json(name = "category")
    val category: String,
    @Json(name = "common")
    val common: Boolean,
    @Json(name = "responseState")
    val responseState: Int
){}
