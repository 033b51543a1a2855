package com.sybedor.miravik.prirora

sealed class PriroRaState {
    /**
     * Success is the only state; it carries only spinner visibility.
     */
    data class Success(
        val isLoadingSpinnerVisible: Boolean
    ) : PriroRaState()
}
