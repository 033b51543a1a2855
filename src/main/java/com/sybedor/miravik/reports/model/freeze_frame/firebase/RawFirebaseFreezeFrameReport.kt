/*
 * Top-level freeze-frame record pairing metadata with its value payload; either may be null.
 */
package com.sybedor.miravik.reports.model.freeze_frame.firebase

data class RawFirebaseFreezeFrameReport(
    val metadata: FreezeFrameMetadata? = null,
    val value: FreezeFrameValue? = null,
)
