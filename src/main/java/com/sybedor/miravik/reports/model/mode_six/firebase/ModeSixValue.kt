/*
 * Value section of a raw report: payload data plus output and template names.
 */
package com.sybedor.miravik.reports.model.mode_six.firebase

data class ModeSixValue(
    val accessKey: String? = null,
    val data: ModeSixValueData? = null,
    val outputName: String? = null,
    val templateName: String? = null,
)
