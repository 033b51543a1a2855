/*
 * Decides whether the sign-up sheet is shown and handles the result of the Google sign-in
 * activity. Visibility lives in one flag that is recomputed from the authentication and
 * signup-experience repositories and then published as LiveData state. One-off messages go out
 * through a shared flow. Init computes and publishes the flag once, and records the sheet as shown
 * when it is visible.
 */
package com.sybedor.miravik.main

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.auth.ConstantHolder
import app.auth.GoogleSignInResultParser
import com.sybedor.miravik.auth.AuthenticationRepository
import com.sybedor.miravik.signin.SignupExperienceRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class MainViewModel(
    private val authenticationRepository: AuthenticationRepository,
    private val googleSignInWrapper: GoogleSignInResultParser,
    private val signupExperienceRepository: SignupExperienceRepository
) : ViewModel() {
    /**
     * There is no replay, so a message emitted while nothing collects is lost.
     */
    private val mutableEvents = MutableSharedFlow<MainUiEvent>()
    val events: SharedFlow<MainUiEvent> = mutableEvents

    private val mutableSignUpSheetState = MutableLiveData<SignUpSheetState>()
    val signUpSheetState: LiveData<SignUpSheetState> = mutableSignUpSheetState

    /**
     * Stays true until the first recomputation in init finishes.
     */
    private var signUpSheetVisible = true

    init {
        viewModelScope.launch {
            updateSignUpSheetVisibility()
            // Only init records the sheet as shown; later rechecks do not.
            if (signUpSheetVisible) {
                signupExperienceRepository.handleSheetShown()
            }
            emitSignUpSheetState()
        }
    }

    private fun emitSignUpSheetState() {
        // postValue hands the value to the main thread, so quick successive posts may collapse
        // into the last one.
        mutableSignUpSheetState.postValue(SignUpSheetState.Success(signUpSheetVisible))
    }

    // Anonymous users defer to the signup experience; others see the sheet only when not logged in.
    private suspend fun updateSignUpSheetVisibility() {
        signUpSheetVisible = if (authenticationRepository.isAnonymousUser()) {
            signupExperienceRepository.getShouldShowSheet()
        } else {
            !authenticationRepository.isLoggedIn()
        }
    }

    fun recheckAuthentication() {
        viewModelScope.launch {
            updateSignUpSheetVisibility()
            emitSignUpSheetState()
        }
    }

    fun handleGoogleSignInResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that belong to other request codes are ignored.
        if (requestCode != ConstantHolder.instance.getValue()) return

        if (resultCode == Activity.RESULT_CANCELED) {
            viewModelScope.launch {
                mutableEvents.emit(MainUiEvent.ShowMessage("Google Sign In Cancelled"))
            }
        } else {
            viewModelScope.launch {
                if (data == null) {
                    // Re-posts the unchanged flag before reporting the failure.
                    emitSignUpSheetState()
                    mutableEvents.emit(MainUiEvent.ShowMessage("Google Sign In Failed"))
                    return@launch
                }

                val token = googleSignInWrapper.getIdToken(data)
                authenticationRepository.signInWithGoogle(token, null)
                // Recomputes visibility after sign-in, so a successful login hides the sheet.
                updateSignUpSheetVisibility()
                emitSignUpSheetState()

                // The failure message comes only after the new state has been posted.
                if (!authenticationRepository.isUserSignedIn()) {
                    mutableEvents.emit(MainUiEvent.ShowMessage("Google Sign In Failed"))
                }
            }
        }
    }

    /**
     * Re-posts the current flag without asking the repositories again.
     */
    fun refreshSignUpSheetState() {
        emitSignUpSheetState()
    }
}
