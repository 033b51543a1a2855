/*
 * Groups a module's codes; numcodes is a separate string, not derived.
 */
package com.sybedor.miravik.reports.model.saved_scans.firebase

data class Module(
    val code: List<Code> = listOf(),
    val modulename: String? = null,
    val numcodes: String? = null
)
