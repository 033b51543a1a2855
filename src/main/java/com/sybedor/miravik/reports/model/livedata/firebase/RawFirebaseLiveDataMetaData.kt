/*
 * Metadata of a Firebase live-data record. Every field has a default, so a record can be built
 * when any key is absent.
 */
package com.sybedor.miravik.reports.model.livedata.firebase

data class RawFirebaseLiveDataMetaData(
    val date: String? = null,
    val engine: String? = null,
    val isIosLegacy: Boolean = false,
    val make: String? = null,
    val model: String? = null,
    val odometer: Long? = null,
    val vin: String? = null,
    val year: Long? = null
)
