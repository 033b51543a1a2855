/*
 * Models the change-password form as either Loading or Success, which carries button, progress and
 * password-error values.
 */
package com.sybedor.miravik.changepassword

sealed class ChangePasswordFormState {
    data class Success(
        val isContinueEnabled: Boolean,
        val isLoading: Boolean,
        val passwordErrorText: String? = null,
    ) : ChangePasswordFormState()

    data object Loading : ChangePasswordFormState()
}
