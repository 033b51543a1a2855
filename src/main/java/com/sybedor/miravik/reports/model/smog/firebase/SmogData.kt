/*
 * Holds one smog scan result. Every property is nullable and defaults to null, and both lists may
 * also contain null entries.
 */
package com.sybedor.miravik.reports.model.smog.firebase

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor.
 */
data class SmogData(
    val commondata: List<CommonData?>? = null,
    val confirmedicon: String? = null,
    val date: String? = null,
    val enginedata: List<EngineData?>? = null,
    val milicon: String? = null,
    val millightstatus: String? = null,
    val numconfirmed: Long? = null,
    val numpending: Long? = null,
    val odometer: String? = null,
    val pendingicon: String? = null,
    val scanpassed: String? = null,
    val scanpassedImage: String? = null,
    val smogCheckString: String? = null,
    val vehicleinfo: String? = null,
    val vin: String? = null
)
