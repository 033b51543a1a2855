/*
 * Screen state: a loading placeholder while a code is submitted, or the form's digits, email and
 * resend button.
 */
package com.sybedor.miravik.confirmaccount

sealed class ConfirmAccountUiState {
    data object Loading: ConfirmAccountUiState()
    data class Success(
        val digits: List<String>,
        val email: String,
        val isResendCodeButtonEnabled: Boolean,
        val resendCodeText: String,
    ): ConfirmAccountUiState()
}
