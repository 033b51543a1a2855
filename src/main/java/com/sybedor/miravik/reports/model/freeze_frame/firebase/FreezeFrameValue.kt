/*
 * Payload of a freeze-frame record: access key, output and template names, plus snapshot data.
 */
package com.sybedor.miravik.reports.model.freeze_frame.firebase

data class FreezeFrameValue(
    val accessKey: String? = null,
    val data: FreezeFrameData? = null,
    val outputName: String? = null,
    val templateName: String? = null,
    val healthCheckId: String? = null,
)
