package app.prirora

import com.sybedor.miravik.prirora.PriroRaEvent

/**
 * Receives PriroRaViewModel's ui actions from Java callers of observeUiActionInJava.
 */
fun interface UiActionObserver {
    fun onAction(action: PriroRaEvent)
}
