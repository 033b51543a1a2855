/*
 * Holds one common smog-check item as an icon and a status.
 */
package com.sybedor.miravik.reports.model.smog

data class CommonData(val icon: String?, val status: String?)
