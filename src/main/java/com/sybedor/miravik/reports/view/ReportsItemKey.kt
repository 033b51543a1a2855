package com.sybedor.miravik.reports.view

// Default content type for list items: none.
internal object ReportsItemKey : (Any?) -> Nothing? {
    /**
     * Ignores the value and always returns null, so every item gets the same result.
     */
    override fun invoke(value: Any?): Nothing? {
        return null
    }
}
