/*
 * Holds nested scan data (date, odometer, vehicle info, VIN and module list), each of them
 * optional.
 */
package com.sybedor.miravik.reports.model.saved_scans.firebase

data class RawFirebaseSavedScanReportValueData(
    val date: String? = null,
    val module: List<Module>? = null,
    val odometer: String? = null,
    val vehicleinfo: String? = null,
    val vin: String? = null
)
