/*
 * Display strings for a MIL report's value, with odometer and vehicle info as text, and every
 * field nullable.
 */
package com.sybedor.miravik.reports.model.mil.firebase

data class MilValueData(
    val date: String? = null,
    val distancelighton: String? = null,
    val distancesinceclear: String? = null,
    val milicon: String? = null,
    val milstatus: String? = null,
    val odometer: String? = null,
    val runtime: String? = null,
    val timelighton: String? = null,
    val timesinceclear: String? = null,
    val vehicleinfo: String? = null,
    val vin: String? = null
)
