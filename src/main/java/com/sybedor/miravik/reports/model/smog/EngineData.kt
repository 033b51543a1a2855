/*
 * Holds one engine smog-check item as an icon and a status.
 */
package com.sybedor.miravik.reports.model.smog

data class EngineData(val icon: String?, val status: String?)
