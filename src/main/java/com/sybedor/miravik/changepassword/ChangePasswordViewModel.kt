/*
 * Holds the change-password inputs, rebuilds a Success form state after each edit, and runs
 * submission inside viewModelScope. Both setters store text and then call updateFormState, which
 * derives the state from the shared isLoading, submitted and password fields. Submission checks
 * strength, fetches the email, marks loading, calls resetPassword and reports results on the
 * events flow, which has no replay.
 */
package com.sybedor.miravik.changepassword

import app.auth.PasswordValidator
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sybedor.miravik.auth.AuthenticationRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class ChangePasswordViewModel(
    private val authenticationRepository: AuthenticationRepository,
    private val passwordStrengthChecker: PasswordValidator = PasswordValidator(),
) : ViewModel() {
    private var isLoading = false
    private var isContinueEnabled = true
    /**
     * Set on the first submit and never cleared, so every later edit also recomputes the strength
     * errors.
     */
    private var submitted = false
    private val mutableState = MutableLiveData<ChangePasswordFormState>(
        ChangePasswordFormState.Success(false, false)
    )
    val state: LiveData<ChangePasswordFormState> = mutableState

    private val mutableEvents = MutableSharedFlow<ChangePasswordEvent>()
    val events: SharedFlow<ChangePasswordEvent> = mutableEvents

    private var currentPassword = ""
    private var newPassword = ""

    fun setCurrentPassword(text: String) {
        currentPassword = text
        updateFormState()
    }

    fun setNewPassword(text: String) {
        newPassword = text
        updateFormState()
    }

    fun handleChangePasswordSubmission() {
        // Set before the coroutine starts, so the updateFormState call after a weak password
        // includes the errors.
        submitted = true
        viewModelScope.launch {
            if (!passwordStrengthChecker.isValidPassword(newPassword)) {
                mutableEvents.emit(ChangePasswordEvent.Failure("Password too weak"))
                updateFormState()
                return@launch
            }

            // A null email ends the submission with no event, and the form state stays as it was.
            val email = authenticationRepository.getEmail()
            if (email == null) {
                return@launch
            }

            // The Continue button stays disabled while resetPassword suspends. On success only
            // PasswordChanged is emitted, and isLoading stays true.
            isLoading = true
            mutableState.value = ChangePasswordFormState.Success(false, true)
            val passwordChanged = authenticationRepository.resetPassword(email, currentPassword, newPassword)

            if (passwordChanged) {
                mutableEvents.emit(ChangePasswordEvent.PasswordChanged)
            } else {
                isLoading = false
                mutableState.value = ChangePasswordFormState.Success(false, false)
                mutableEvents.emit(ChangePasswordEvent.Failure("Failed to change password"))
            }
        }
    }

    private fun updateFormState() {
        // Both fields at 8 chars while not loading gives true; a 7-char current password gives
        // false whatever its strength.
        isContinueEnabled = !isLoading && newPassword.length >= 8 && currentPassword.length >= 8

        // Password errors are only shown once a submission has been attempted
        val passwordErrors = if (submitted) {
            passwordStrengthChecker.getValidationErrors(newPassword)
        } else {
            null
        }
        mutableState.value = ChangePasswordFormState.Success(
            isContinueEnabled,
            isLoading,
            passwordErrors
        )
    }
}
