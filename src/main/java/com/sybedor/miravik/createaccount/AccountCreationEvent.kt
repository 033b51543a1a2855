package com.sybedor.miravik.createaccount

/**
 * One-off results of AccountCreationViewModel.submit. SubmitSucceeded carries what the
 * confirmation screen needs; SubmitFailed the message to show.
 */
sealed class AccountCreationEvent {
    data class SubmitFailed(val message: String) : AccountCreationEvent()
    data class SubmitSucceeded(
        val email: String,
        val userId: String,
        val password: String
    ) : AccountCreationEvent()
}
