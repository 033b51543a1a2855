/*
 * Wraps one SmogData with three nullable string fields, all defaulting to null.
 */
package com.sybedor.miravik.reports.model.smog.firebase

data class SmogValue(
    val accessKey: String? = null,
    val data: SmogData? = null,
    val outputName: String? = null,
    val templateName: String? = null
)
