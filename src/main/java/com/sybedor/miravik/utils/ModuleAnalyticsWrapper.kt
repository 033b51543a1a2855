/*
 * Holds a serializable snapshot of a module's identifying fields, state values and per-code
 * results. The secondary constructor reads an IEnhancedModule and passes its three parallel lists
 * through combine. combine pads them to the longest length and pairs them index by index into
 * ModuleAnalyticsCodeWrapper rows. Request type and response state are kept as ordinals, or null
 * when absent.
 */
package com.sybedor.miravik.utils

import com.sybedor.core.interfaces.IEnhancedModule
import kotlinx.serialization.Serializable
import kotlin.math.max

@Serializable
data class ModuleAnalyticsWrapper(
    val acronym: String?,
    val description: String?,
    val requestId: String?,
    val responseId: String?,
    val results: List<ModuleAnalyticsCodeWrapper>,
    val requestType: Int?,
    val light: String?,
    val category: String?,
    val common: Boolean?,
    val responseState: Int?
) {

    companion object {
        /**
         * Builds a combined list of ModuleAnalyticsCodeWrapper from three separate lists.
         * The result list has size max(codeList.size, descriptionList.size, statusList.size).
         * Missing entries (when a list is shorter) are filled with empty strings.
         */
        private fun combine(
            codeList: List<String>,
            descriptionList: List<String>,
            statusList: List<String>
        ): List<ModuleAnalyticsCodeWrapper> {
            // For lists of sizes 3, 1 and 0, n is 3, so the shorter lists gain two and three empty
            // strings.
            val n = max(codeList.size, max(descriptionList.size, statusList.size))
            val codes = codeList.padToSize(n)
            val descriptions = descriptionList.padToSize(n)
            val statuses = statusList.padToSize(n)

            val result = ArrayList<ModuleAnalyticsCodeWrapper>(n)
            for (i in 0 until n) {
                result.add(
                    ModuleAnalyticsCodeWrapper(
                        codes[i],
                        descriptions[i],
                        statuses[i]
                    )
                )
            }
            return result
        }

        /**
         * combine always passes the largest list size, so the number of padding entries is never
         * negative here.
         */
        private fun List<String>.padToSize(size: Int): List<String> {
            // Create a new list with this list followed by empty strings
            return this + ArrayList<String>(size - this.size).apply {
                repeat(size - this@padToSize.size) { add("") }
            }
        }
    }

    /**
     * Stored ordinals follow enum declaration order, so reordering those enums changes the numbers
     * written out.
     */
    constructor(module: IEnhancedModule) : this(
        module.acronym,
        module.description,
        module.requestId,
        module.responseId,
        combine(
            module.codeList as List<String>,
            module.descriptionList as List<String>,
            module.statusList as List<String>
        ), // results = combined list
        module.requestType?.ordinal,
        module.light,
        module.category,
        module.isCommonModule,
        module.responseState?.ordinal
    )
}
