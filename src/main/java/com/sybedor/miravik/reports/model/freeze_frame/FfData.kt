package com.sybedor.miravik.reports.model.freeze_frame

/**
 * One freeze-frame reading: its description, PID and value, as text.
 */
data class FfData(
    val description: String?,
    val pid: String?,
    val value: String?,
)
