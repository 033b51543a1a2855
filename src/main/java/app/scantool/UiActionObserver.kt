package app.scantool

import com.sybedor.miravik.scantool.ScanToolEvent

/**
 * Receives ScanToolViewModel's ui actions from Java callers of observeUiActionInJava.
 */
fun interface UiActionObserver {
    fun onAction(action: ScanToolEvent)
}
