package com.sybedor.miravik.main

/**
 * One-off events from MainViewModel; ShowMessage carries the text MainActivity shows as a toast.
 */
sealed class MainUiEvent {
    data class ShowMessage(val message: String) : MainUiEvent()
}
