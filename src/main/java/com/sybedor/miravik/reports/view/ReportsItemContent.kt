package com.sybedor.miravik.reports.view

// Maps a list index to the value computed for the item at that index.
internal class ReportsItemContent(
    private val content: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must be within items; content is recomputed on every call.
     */
    override fun invoke(index: Int): Any? {
        return content(items[index])
    }
}
