/*
 * Raw MIL value: access key, display data, output and template names.
 */
package com.sybedor.miravik.reports.model.mil.firebase

data class MilValue(
    val accessKey: String? = null,
    val data: MilValueData? = null,
    val outputName: String? = null,
    val templateName: String? = null
)
