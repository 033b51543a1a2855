/*
 * One freeze-frame reading: a PID with its description and value, all nullable strings.
 */
package com.sybedor.miravik.reports.model.freeze_frame.firebase

data class FreezeFrameDataItem(
    val description: String? = null,
    val pid: String? = null,
    val value: String? = null,
)
