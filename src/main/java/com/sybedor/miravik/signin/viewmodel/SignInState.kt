/*
 * Defines the states a sign-in screen can be in: a loading state or a ready snapshot.
 */
package com.sybedor.miravik.signin.viewmodel

sealed class SignInState {
    data object Loading : SignInState()
    data class Success(val emailText: String, val passwordText: String,
                        val signInButtonBlue: Boolean, val highlightTextFields: Boolean) : SignInState()
}
