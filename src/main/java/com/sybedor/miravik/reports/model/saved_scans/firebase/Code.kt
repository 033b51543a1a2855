/*
 * Holds one diagnostic code entry; every field defaults to null.
 */
package com.sybedor.miravik.reports.model.saved_scans.firebase

data class Code(
    val description: String? = null,
    val n: String? = null,
    val status: String? = null
)
