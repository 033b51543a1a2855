/*
 * Serializable record holding one module code, its description and its status.
 */
package com.sybedor.miravik.utils

import kotlinx.serialization.Serializable

@Serializable
data class ModuleAnalyticsCodeWrapper(val code: String, val codeDescription: String, val status: String) {
}
