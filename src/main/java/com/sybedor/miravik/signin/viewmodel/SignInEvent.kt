package com.sybedor.miravik.signin.viewmodel

/**
 * One-off events from SignInViewModel to SignInActivity. Main opens the main screen in a fresh
 * task, Finish closes only the sign-in screen; the three provider cases ask the screen to start
 * that provider's flow.
 */
sealed class SignInEvent {
    data object Main : SignInEvent()
    data object Finish : SignInEvent()
    data object PasswordReset : SignInEvent()
    data class ShowError(val message: String) : SignInEvent()
    data class ConfirmAccount(val email: String, val token: String, val code: String) : SignInEvent()
    data object GoogleSignIn : SignInEvent()
    data object AppleSignIn : SignInEvent()
    data object MicrosoftSignIn : SignInEvent()
}
