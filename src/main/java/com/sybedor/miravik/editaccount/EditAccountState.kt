/*
 * Describes what the account-editing screen shows: a loaded form with field values and visibility
 * flags, or a loading placeholder.
 */
package com.sybedor.miravik.editaccount

sealed class EditAccountState {
    data class Success(
        val firstName: String?,
        val lastName: String?,
        val email: String,
        val isSaveButtonVisible: Boolean,
        val isChangePasswordButtonVisible: Boolean,
        val isAccountDeletionPromptVisible: Boolean,
        val isThirdPartyAccountDeletionPromptVisible: Boolean
    ): EditAccountState()
    data object Loading: EditAccountState()
}
