/*
 * Vehicle details stored beside a freeze frame; every field defaults to null, with odometer typed
 * Double and year typed Long.
 */
package com.sybedor.miravik.reports.model.freeze_frame.firebase

data class FreezeFrameMetadata(
    val date: String? = null,
    val engine: String? = null,
    val isIosLegacy: Boolean? = null,
    val make: String? = null,
    val model: String? = null,
    val odometer: Double? = null,
    val vin: String? = null,
    val year: Long? = null,
)
