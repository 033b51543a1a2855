/*
 * Firebase form of a common item; the defaults let both fields be absent.
 */
package com.sybedor.miravik.reports.model.smog.firebase

data class CommonData(val icon: String? = null, val status: String? = null)
