/*
 * Groups vehicle and scan details as nullable fields that default to null, so it can be built
 * without constructor arguments.
 */
package com.sybedor.miravik.reports.model.smog.firebase

data class SmogMetadata(
    val date: String? = null,
    val engine: String? = null,
    val isIosLegacy: Boolean? = null,
    val make: String? = null,
    val model: String? = null,
    val odometer: Double? = null,
    val vin: String? = null,
    val year: Long? = null
)
