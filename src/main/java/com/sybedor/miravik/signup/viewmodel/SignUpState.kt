/*
 * Holds one snapshot of the sign-up screen: rationale dialog and loading visibility.
 */
package com.sybedor.miravik.signup.viewmodel

sealed class SignUpState {
    data class Success(val isRationaleDialogVisible: Boolean, val isLoadingVisible: Boolean) : SignUpState()
}
