/*
 * Top-level Firebase smog record pairing metadata with its value; either may be null.
 */
package com.sybedor.miravik.reports.model.smog.firebase

data class RawFirebaseSmogReport(val metadata: SmogMetadata? = null, val value: SmogValue? = null)
