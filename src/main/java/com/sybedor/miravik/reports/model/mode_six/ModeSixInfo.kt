/*
 * Holds one mode six info entry; every field is nullable and defaults to null except isCan, which
 * each caller must pass.
 */
package com.sybedor.miravik.reports.model.mode_six

import kotlinx.datetime.Instant as ReportInstant

data class ModeSixInfo(
    val date: ReportInstant? = null,
    val icon: String? = null,
    val max: String? = null,
    val middescription: String? = null,
    val min: String? = null,
    val status: String? = null,
    val tid: String? = null,
    val mid: String? = null,
    val tiddescription: String? = null,
    val value: String? = null,
    val isCan: Boolean?
)
