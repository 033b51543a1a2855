/*
 * Drives a sign-in screen: it holds the typed email and password, publishes screen state through
 * LiveData and sends one-off navigation and error events through a shared flow. Email sign-in runs
 * here through the repository. Google, Microsoft and Apple sign-in start with an emitted event and
 * finish when the screen passes the outcome back to the matching result method. On creation, an
 * anonymous user's reports are cached first, and after a sign-in is confirmed the migrator moves
 * them to the current user before the Main event is sent. Every Success state is rebuilt from the
 * current fields by one helper.
 */
package com.sybedor.miravik.signin.viewmodel

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.auth.ConstantHolder
import app.auth.GoogleSignInResultParser
import com.google.firebase.auth.AuthResult
import com.sybedor.miravik.auth.AuthenticationRepository
import com.sybedor.miravik.reports.model.ReportMigrator
import com.sybedor.miravik.signin.viewmodel.SignInEvent.AppleSignIn
import com.sybedor.miravik.signin.viewmodel.SignInEvent.ConfirmAccount
import com.sybedor.miravik.signin.viewmodel.SignInEvent.Finish
import com.sybedor.miravik.signin.viewmodel.SignInEvent.GoogleSignIn
import com.sybedor.miravik.signin.viewmodel.SignInEvent.Main
import com.sybedor.miravik.signin.viewmodel.SignInEvent.MicrosoftSignIn
import com.sybedor.miravik.signin.viewmodel.SignInEvent.PasswordReset
import com.sybedor.miravik.signin.viewmodel.SignInEvent.ShowError
import com.sybedor.miravik.signin.viewmodel.SignInState.Loading
import com.sybedor.miravik.signin.viewmodel.SignInState.Success
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class SignInViewModel(private val authenticationRepository: AuthenticationRepository, private val googleSignInWrapper: GoogleSignInResultParser, private val reportMigrator: ReportMigrator): ViewModel() {
    /**
     * True while an email login coroutine runs, which turns the sign-in button off through
     * emitUiState.
     */
    private var isLoading = false
    // Set while anonymous reports are cached; blocks the social sign-in buttons.
    private var isMigrationInProgress = false
    private var email = ""
    private var password = ""
    private val mutableUiState = MutableLiveData<SignInState>()
    val uiState: LiveData<SignInState> = mutableUiState

    /**
     * Created with no replay and no buffer, so emit suspends until current collectors take the
     * event, and an event sent while nothing collects is dropped.
     */
    private val mutableEvents = MutableSharedFlow<SignInEvent>()
    val events: SharedFlow<SignInEvent> = mutableEvents

    init {
        viewModelScope.launch {
            cacheReportsForMigrationIfUserIsAnonymous()
            // For an anonymous user the caching helper already emits state around its work, so
            // this call is what gives a non-anonymous user an initial state.
            emitUiState()
        }
    }

    val emptyFieldsMessage = "" +
            "Please complete email and password \n" +
            " fields before Signing in."
    val invalidCredentialsMessage = "" +
            "Email or Password you entered was invalid. \n" +
            " Please try again."

    /**
     * Any exception from the repository or the migrator lands in the inner catch and is shown as
     * Network Failure. The outer finally clears isLoading on every path, including the verified
     * path, which emits Main without refreshing state.
     */
    private fun login(){
        viewModelScope.launch {
            isLoading = true
            mutableUiState.value = Loading
            try {
                try {
                    val signInToken = authenticationRepository.signInWithEmail(email, password)
                    // Success is read from the repository's signed-in check, not from the returned
                    // token.
                    if (authenticationRepository.isUserSignedIn()){

                        reportMigrator.migrateAnonymousReportsToCurrentUser()

                        if (authenticationRepository.isEmailVerified()){
                            mutableEvents.emit(Main)
                        } else {
                            // A null token is passed on as an empty string, so the event always
                            // carries a value.
                            mutableEvents.emit(ConfirmAccount(email, signInToken ?: "", password))
                            isLoading = false
                            emitUiState()
                        }
                    } else {
                        mutableEvents.emit(ShowError(invalidCredentialsMessage))
                        isLoading = false
                        emitUiState()
                    }
                } catch (e: Exception) {
                    mutableEvents.emit(ShowError("Network Failure"))
                    isLoading = false
                    emitUiState()
                }
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * Example: email "a" and password "" give signInButtonBlue false, and typing any password
     * while no login runs makes it true. This sets LiveData.value directly, so it needs the main
     * thread, which viewModelScope's dispatcher provides.
     */
    private fun emitUiState(highlightTextFields: Boolean = false){
         mutableUiState.value = Success(
             emailText = email,
             passwordText = password,
             signInButtonBlue = !isLoading && email.isNotEmpty() && password.isNotEmpty(),
             highlightTextFields = highlightTextFields
        )
    }

    private suspend fun cacheReportsForMigrationIfUserIsAnonymous() {
        if (authenticationRepository.isAnonymousUser()) {
            // The emitUiState calls on either side of the caching let the screen see
            // isMigrationInProgress change.
            isMigrationInProgress = true
            emitUiState()
            reportMigrator.cacheReportsForMigration()
            isMigrationInProgress = false
            emitUiState()
        }
    }

    fun onAppleSignInClick(){
        if (isMigrationInProgress) return

        viewModelScope.launch {
            mutableEvents.emit(AppleSignIn)
        }
    }

    fun onBackClick(){
        viewModelScope.launch {
            mutableEvents.emit(Finish)
        }
    }

    fun onEmailSignInClick(){
        viewModelScope.launch {
            // Email present with an empty password shows the error and also refreshes state, while
            // an empty email shows the same message without a refresh.
            if (email.isNotEmpty() && password.isEmpty()){
                mutableEvents.emit(ShowError(emptyFieldsMessage))
                emitUiState()
            } else if (email.isNotEmpty() && password.isNotEmpty()){
                // login launches its own coroutine, so this one ends without waiting for it.
                login()
            } else {
                mutableEvents.emit(ShowError(emptyFieldsMessage))
            }
        }
    }

    fun onEmailChanged(email: String){
        this.email = email
        emitUiState()
    }

    fun onPasswordChanged(password: String){
        this.password = password
        emitUiState()
    }

    fun onForgotPasswordClick(){
        viewModelScope.launch {
            mutableEvents.emit(PasswordReset)
        }
    }

    fun onGoogleSignInClick(){
        if (isMigrationInProgress) return

        viewModelScope.launch {
            mutableEvents.emit(GoogleSignIn)
        }
    }

    fun onGoogleSignInActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
       // A result with any other request code is ignored.
       if (requestCode != ConstantHolder.instance.getValue()) return
       if (resultCode == Activity.RESULT_CANCELED){
           viewModelScope.launch {
               mutableEvents.emit(ShowError("Google Sign In Cancelled"))
           }
           return
       }

       viewModelScope.launch {
           when (data){
               null -> {
                   emitUiState()
                   mutableEvents.emit(ShowError("Google Sign In Failed"))
                   return@launch
               }
           }

           // Past the null check the intent is non-null, and the parsed token is passed on with a
           // null second argument.
           val idToken = googleSignInWrapper.getIdToken(data)
           authenticationRepository.signInWithGoogle(idToken, null)
           emitUiState()

           // No return value of the sign-in call is checked, so success is read back from the
           // signed-in state.
           if (!authenticationRepository.isUserSignedIn()){
               mutableEvents.emit(ShowError("Google Sign In Failed"))
               return@launch
           }

           reportMigrator.migrateAnonymousReportsToCurrentUser()

           mutableEvents.emit(Main)
       }
    }

    fun onMicrosoftSignInClick(){
        if (isMigrationInProgress) return

        viewModelScope.launch {
            mutableEvents.emit(MicrosoftSignIn)
        }
    }

    fun onMicrosoftSignInResult(result: AuthResult?) {
        viewModelScope.launch {
            // A null result is still passed to the repository, and failure shows up only through
            // the signed-in check that follows.
            authenticationRepository.handleMicrosoftSignIn(result)
            emitUiState()

            if (!authenticationRepository.isUserSignedIn()){
                mutableEvents.emit(ShowError("Microsoft Sign In Failed"))
                return@launch
            }

            reportMigrator.migrateAnonymousReportsToCurrentUser()

            mutableEvents.emit(Main)
        }
    }

    fun onAppleLoginSucceeded() {
        viewModelScope.launch {
            // No signed-in check runs here, so migration and the Main event always follow.
            reportMigrator.migrateAnonymousReportsToCurrentUser()
            mutableEvents.emit(Main)
        }
    }
}
