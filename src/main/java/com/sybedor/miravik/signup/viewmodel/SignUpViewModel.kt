/*
 * Runs a sign-up screen whose click handlers launch coroutines that call the authentication
 * repository and the report migrator, then send outcomes to the UI as one-shot events. Two private
 * flags hold the screen state, and publishState copies them into a LiveData snapshot after each
 * change. While the loading flag is set, sign-up clicks and showRationaleDialog do nothing until
 * hideLoading clears it. Microsoft and Apple results move anonymous reports to the signed-in user
 * before Success is emitted.
 */
package com.sybedor.miravik.signup.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.AuthResult
import com.sybedor.miravik.auth.AuthenticationRepository
import com.sybedor.miravik.reports.model.ReportMigrator
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class SignUpViewModel(
    private val authenticationRepository: AuthenticationRepository,
    private val reportMigrator: ReportMigrator
) : ViewModel() {

    /**
     * These flags change only in the handlers below, and each change is followed by publishState
     * so that observers see it.
     */
    private var isRationaleDialogVisible = false
    private var isLoading = false

    /**
     * With no replay and no buffer, emit suspends until the current collectors take the event, and
     * an event emitted with no collector is dropped.
     */
    private val mutableEvents = MutableSharedFlow<SignUpEvent>()
    val events: SharedFlow<SignUpEvent> = mutableEvents

    private val mutableState = MutableLiveData<SignUpState>(
        SignUpState.Success(
            isRationaleDialogVisible = isRationaleDialogVisible,
            isLoadingVisible = isLoading
        )
    )
    val state: LiveData<SignUpState> = mutableState

    // Loading stays visible until hideLoading() is called.
    private suspend fun cacheReportsIfAnonymous() {
        if (authenticationRepository.isAnonymousUser()) {
            isLoading = true
            publishState()
            reportMigrator.cacheReportsForMigration()
            isLoading = true
            publishState()
        }
    }

    /**
     * postValue can be called from any thread, but if several posts land before the main thread
     * runs, observers see only the last snapshot.
     */
    private fun publishState() {
        mutableState.postValue(
            SignUpState.Success(
                isRationaleDialogVisible = isRationaleDialogVisible,
                isLoadingVisible = isLoading
            )
        )
    }

    fun handleAnonymousSignInClick() {
        if (isLoading) {
            return
        }
        // Unlike the provider buttons, this handler neither caches reports nor raises the loading
        // flag.
        viewModelScope.launch {
            if (!authenticationRepository.isAnonymousUser()) {
                authenticationRepository.signInAnonymously()
            }
            // Success is judged only by isUserSignedIn, so an already anonymous user who skipped
            // the call above still succeeds.
            if (authenticationRepository.isUserSignedIn()) {
                mutableEvents.emit(SignUpEvent.Success)
            } else {
                mutableEvents.emit(SignUpEvent.Failure("Anonymous Sign In Failed"))
            }
        }
    }

    fun handleAppleSignUpClick() {
        if (isLoading) {
            return
        }
        viewModelScope.launch {
            // Caching returns before AppleSignUp is emitted, so the UI starts the provider flow
            // only afterwards.
            cacheReportsIfAnonymous()
            mutableEvents.emit(SignUpEvent.AppleSignUp)
        }
    }

    fun handleEmailSignUpClick() {
        if (isLoading) {
            return
        }
        viewModelScope.launch {
            cacheReportsIfAnonymous()
        }
    }

    fun handleGoogleSignUpClick() {
        if (isLoading) {
            return
        }
        viewModelScope.launch {
            cacheReportsIfAnonymous()
            mutableEvents.emit(SignUpEvent.GoogleSignUp)
        }
    }

    fun handleMicrosoftSignInResult(result: AuthResult?) {
        viewModelScope.launch {
            authenticationRepository.handleMicrosoftSignIn(result)
            // The dialog closes whether sign-in succeeded or failed.
            isRationaleDialogVisible = false
            publishState()
            // Here failure comes from repository state, not from whether result was null.
            if (!authenticationRepository.isUserSignedIn()) {
                mutableEvents.emit(SignUpEvent.Failure("Microsoft Sign in Failed"))
                return@launch
            }
            // Migration runs only after a confirmed sign-in, and Success is emitted only after it
            // returns.
            reportMigrator.migrateAnonymousReportsToCurrentUser()
            mutableEvents.emit(SignUpEvent.Success)
        }
    }

    fun handleMicrosoftSignUpClick() {
        if (isLoading) {
            return
        }
        viewModelScope.launch {
            cacheReportsIfAnonymous()
            mutableEvents.emit(SignUpEvent.MicrosoftSignUp)
        }
    }

    /**
     * This is the only place the loading flag raised by caching is cleared.
     */
    fun hideLoading() {
        isLoading = false
        publishState()
    }

    fun handleSuccessfulAppleSign(result: AuthResult?) {
        viewModelScope.launch {
            authenticationRepository.handleAppleSignIn(result)
            // Unlike the Microsoft path, failure is judged from the result's user, after the
            // repository has already been given the result.
            if (result?.user == null) {
                mutableEvents.emit(SignUpEvent.Failure("Apple Sign In Failed"))
                return@launch
            }
            reportMigrator.migrateAnonymousReportsToCurrentUser()
            mutableEvents.emit(SignUpEvent.Success)
        }
    }

    fun showRationaleDialog() {
        // The dialog cannot be opened while loading is visible.
        if (isLoading) {
            return
        }
        isRationaleDialogVisible = true
        publishState()
    }
}
