/*
 * The single state carries whether the sign-up sheet should be visible.
 */
package com.sybedor.miravik.main

sealed class SignUpSheetState {
    data class Success(
        val isSignUpSheetVisible: Boolean
    ) : SignUpSheetState()
}
