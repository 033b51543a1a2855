/*
 * One-off signals the confirm-account view model emits: a failed submission, two ways to leave the
 * screen, and the resend result.
 */
package com.sybedor.miravik.confirmaccount

sealed class ConfirmAccountEvent {
    data object ConfirmationFailed : ConfirmAccountEvent()
    data object ExitSuccessfullyToLoginPage : ConfirmAccountEvent()
    data object ExitWithCompletion : ConfirmAccountEvent()
    data object DisplayResendCodeSuccess : ConfirmAccountEvent()
    data object DisplayResendCodeFailure : ConfirmAccountEvent()
}
