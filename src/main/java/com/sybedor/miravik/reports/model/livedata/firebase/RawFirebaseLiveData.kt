/*
 * Holds one Firebase live-data record: optional metadata plus the raw CSV text.
 */
package com.sybedor.miravik.reports.model.livedata.firebase

data class RawFirebaseLiveData(
    val metadata: RawFirebaseLiveDataMetaData? = null,
    val value: String? = null,
)
