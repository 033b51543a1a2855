/*
 * Open base type holding a string id and a long timestamp, which subclasses may override.
 */
package com.sybedor.miravik.reports.model

open class Report(
    open val id: String,
    open val timestampMillis: Long
)
