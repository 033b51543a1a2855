package com.sybedor.miravik.changepassword

/**
 * One-off events from ChangePasswordViewModel: the password was changed, or the change failed
 * with a message to show.
 */
sealed class ChangePasswordEvent {
    data object PasswordChanged : ChangePasswordEvent()
    data class Failure(val message: String) : ChangePasswordEvent()
}
