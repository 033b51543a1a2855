package com.sybedor.miravik.editaccount

/**
 * One-off events from EditAccountViewModel: a message to show, or Exit once the user has signed
 * out or deleted the account.
 */
sealed class EditAccountEvent {
    data class ShowMessage(val message: String) : EditAccountEvent()
    data object Exit : EditAccountEvent()
}
