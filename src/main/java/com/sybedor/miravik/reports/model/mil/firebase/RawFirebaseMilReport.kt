/*
 * Holds a raw Firebase MIL record: optional metadata and value, both defaulting to null.
 */
package com.sybedor.miravik.reports.model.mil.firebase

data class RawFirebaseMilReport(
    val metadata: MilMetaData? = null,
    val value: MilValue? = null,
)
