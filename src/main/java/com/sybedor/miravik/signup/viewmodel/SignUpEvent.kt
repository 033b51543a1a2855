package com.sybedor.miravik.signup.viewmodel

/**
 * One-off events from SignUpViewModel. The three sign-up cases ask the screen to start that
 * provider's flow; Failure carries the message to show.
 */
sealed class SignUpEvent {
    data object GoogleSignUp : SignUpEvent()
    data object AppleSignUp : SignUpEvent()
    data object MicrosoftSignUp : SignUpEvent()
    data object Success : SignUpEvent()
    data class Failure(val message: String) : SignUpEvent()
}
