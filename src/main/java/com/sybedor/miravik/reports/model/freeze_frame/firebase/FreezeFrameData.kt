/*
 * Nullable shape of one freeze-frame snapshot: its readings plus odometer, vehicle info and VIN as
 * strings.
 */
package com.sybedor.miravik.reports.model.freeze_frame.firebase

data class FreezeFrameData(
    val date: String? = null,
    val ffdata: List<FreezeFrameDataItem>? = null,
    val odometer: String? = null,
    val vehicleinfo: String? = null,
    val vin: String? = null,
)
