/*
 * Metadata saved with each scan record; every field has a default, with isIosLegacy false and all
 * others null.
 */
package com.sybedor.miravik.reports.model.saved_scans.firebase

data class RawFirebaseSavedScanMetaData(
    val date: String? = null,
    val engine: String? = null,
    val isIosLegacy: Boolean = false,
    val make: String? = null,
    val model: String? = null,
    val odometer: Long? = null,
    val vin: String? = null,
    val year: Long? = null
)
