package app.threading

import z3.K_2
import z3.h0_2

/**
 * Sealed, so every subclass, HandlerContext included, is declared in this package and module.
 */
sealed class MainDispatcher : h0_2(), K_2 {
    abstract val immediate: MainDispatcher
}
