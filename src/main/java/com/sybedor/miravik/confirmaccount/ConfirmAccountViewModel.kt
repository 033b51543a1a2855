/*
 * Confirms an account by code: typed input is stored and mirrored into the code container,
 * submitted to the auth API, and on success followed by sign-in with the stored password.
 * publishUiState rebuilds the LiveData screen state from the container, email and a resend
 * countdown. One-off results go out as shared-flow events. Each resend restarts the 60-second
 * countdown.
 */
package com.sybedor.miravik.confirmaccount

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.confirmaccount.ui.ConfirmationCodeContainer
import com.sybedor.miravik.auth.AuthenticationRepository
import com.sybedor.miravik.auth.authapiwrapper.AuthApiWrapper
import java.net.HttpURLConnection
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class ConfirmAccountViewModel(
    private val authenticationRepository: AuthenticationRepository,
    private val authApiWrapper: AuthApiWrapper,
    private val confirmationCodeContainer: ConfirmationCodeContainer
) : ViewModel() {

    /**
     * Has no replay, so an event emitted while nothing collects eventFlow is lost rather than
     * delivered later.
     */
    private val codeEventChannel = MutableSharedFlow<ConfirmAccountEvent>()
    val eventFlow: SharedFlow<ConfirmAccountEvent> = codeEventChannel

    private val mutableUiState = MutableLiveData<ConfirmAccountUiState>()
    val uiState: LiveData<ConfirmAccountUiState> = mutableUiState

    private var enteredCode = ""
    private var email = ""
    private var uid = ""
    private var password = ""

    private var resendCountdownMillis = 0L

    init {
        // Clears whatever code the injected container holds so the digits start blank.
        confirmationCodeContainer.setCode("")

        viewModelScope.launch {
            startResendCodeTimer()
        }

        publishUiState()
    }

    private fun buildResendCodeText(): String {
        // Integer division of a whole-second count, e.g. 45000 gives "Resend Code (45s)".
        return if (resendCountdownMillis > 0) {
            "Resend Code (${resendCountdownMillis / 1000}s)"
        } else {
            "Resend Code"
        }
    }

    private fun isResendCodeTimerExpired(): Boolean {
        return resendCountdownMillis <= 0
    }

    private fun publishUiState() {
        mutableUiState.value = ConfirmAccountUiState.Success(
            digits = confirmationCodeContainer.getDigits(),
            email = email,
            isResendCodeButtonEnabled = isResendCodeTimerExpired(),
            resendCodeText = buildResendCodeText(),
        )
    }

    // Counts down from 60 seconds, publishing the UI state once per second.
    private suspend fun startResendCodeTimer() {
        resendCountdownMillis = 60_000L

        // Publishes from 60000 down to 0, 61 times; the 0 pass shows plain "Resend Code" and
        // enables the button, then the count reaches -1000 and the loop ends.
        while(resendCountdownMillis >= 0) {
            publishUiState()

            delay(1_000L)

            resendCountdownMillis -= 1_000L
        }
    }

    fun onCodeInputChanged(input: String) {
        // The submitted code comes from this field, while the container only supplies the digits
        // for display.
        enteredCode = input
        confirmationCodeContainer.setCode(input)
        publishUiState()
    }

    fun handleCodeSubmission() {
        viewModelScope.launch {
            // Loading replaces the form until the API answers; the success path never republishes,
            // so Loading stays while the exit event is handled.
            mutableUiState.value = ConfirmAccountUiState.Loading

            val confirmCodeResponse = authApiWrapper.confirmCode(email, uid, enteredCode)

            if (!confirmCodeResponse.isSuccessful) {
                codeEventChannel.emit(ConfirmAccountEvent.ConfirmationFailed)

                // Restores the form; its digits come from the container, which still holds the
                // rejected code.
                publishUiState()
            } else {
                authenticationRepository.signInWithEmail(email, password)

                // Whether sign-in took effect picks the exit: signed in finishes the flow,
                // otherwise the user goes to the login page.
                if (authenticationRepository.isUserSignedIn()) {
                    codeEventChannel.emit(ConfirmAccountEvent.ExitWithCompletion)
                } else {
                    codeEventChannel.emit(ConfirmAccountEvent.ExitSuccessfullyToLoginPage)
                }
            }
        }
    }

    fun handleResendCodeClick() {
        viewModelScope.launch {
            publishUiState()

            // Child coroutine, so sendCode runs without waiting out the countdown; the publish
            // after the timer refreshes the state once it ends.
            launch {
                startResendCodeTimer()

                publishUiState()
            }

            val sendEmailResponse = authApiWrapper.sendCode(email, uid)

            // Only an exact 200 status counts as sent.
            if (sendEmailResponse.statusCode == HttpURLConnection.HTTP_OK) {
                codeEventChannel.emit(ConfirmAccountEvent.DisplayResendCodeSuccess)
            } else {
                codeEventChannel.emit(ConfirmAccountEvent.DisplayResendCodeFailure)
            }
        }
    }

    /**
     * Until this is called, email, uid and password are empty, and those are what confirmCode,
     * sendCode and signInWithEmail receive.
     */
    fun setAccountDetails(savedEmail: String, uid: String, password: String) {
        email = savedEmail
        this.uid = uid
        this.password = password

        publishUiState()
    }
}
