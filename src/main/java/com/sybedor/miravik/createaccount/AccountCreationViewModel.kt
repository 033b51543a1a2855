/*
 * Drives an account-creation form. Each text-change and focus callback updates private fields and
 * then publishes a new ViewState to the state LiveData. A field's error text appears only after
 * that field has been touched, but the submit button's enabled flag depends on validity alone.
 * submit() overwrites the fields with its arguments and checks them again. Only if they are valid
 * does it start a coroutine that shows Loading, caches reports and signs up, then either restores
 * the form and emits a failure event or migrates the reports and emits a success event.
 */
package com.sybedor.miravik.createaccount

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sybedor.miravik.auth.AuthenticationRepository
import com.sybedor.miravik.reports.model.ReportMigrator

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

import app.auth.PasswordValidator

class AccountCreationViewModel(
        private val authenticationRepository: AuthenticationRepository,
        private val passwordStrengthChecker: PasswordValidator,
        private val reportMigrator: ReportMigrator,
) : ViewModel() {

  /**
   * With no replay or buffer, an emitted event reaches only collectors active at that moment and
   * is dropped if there are none.
   */
  private val eventChannel = MutableSharedFlow<AccountCreationEvent>()
  val events: SharedFlow<AccountCreationEvent> = eventChannel
  private val stateLiveData = MutableLiveData<ViewState>()
  /**
   * The touched flags control only whether error text is shown. Last name has no flag and no error
   * text.
   */
  private var firstNameTouched = false
  private var emailTouched = false
  private var passwordTouched = false
  private var firstName = ""
  private var lastName = ""
  private var email = ""
  private var password = ""
  /**
   * While true, publishState posts Loading instead of the form state.
   */
  private var submitting = false
  private var userId = ""
  val state: LiveData<ViewState> = stateLiveData

  init {
    // Posts an initial Success with every error empty and the button disabled, since all fields
    // start empty.
    publishState()
  }

  private fun isValidEmail(email: String): Boolean {
    return email.matches("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$".toRegex())
  }

  private fun publishState() {
    if (submitting) {
      // postValue may be called from any thread, and posts made before the main thread runs can
      // collapse into the last one.
      stateLiveData.postValue(ViewState.Loading)
    } else {
      stateLiveData.postValue(
          ViewState.Success(
              isSubmitButtonEnabled = isFormValid(),
              firstNameErrorText = getFirstNameError(),
              emailErrorText = getEmailError(),
              passwordErrorText = getPasswordError(),
          )
      )
    }
  }

  private fun getEmailError(): String {
    // The empty check comes before the format check, so an empty email gets its own message.
    return if (!emailTouched) {
      ""
    } else if (email.isEmpty()) {
      "Please enter an email"
    } else if (!isValidEmail(email)) {
      "Please enter a valid email"
    } else {
      ""
    }
  }

  private fun getFirstNameError(): String {
    return if (!firstNameTouched) {
      ""
    } else if (firstName.isEmpty()) {
      "Please enter your first name"
    } else {
      ""
    }
  }

  private fun getPasswordError(): String {
    return if (!passwordTouched) {
      ""
    } else if (passwordStrengthChecker.isValidPassword(password)) {
      ""
    } else {
      // A null result from the validator becomes empty text.
      passwordStrengthChecker.getValidationErrors(password) ?: ""
    }
  }

  /**
   * Ignores the touched flags and last name.
   */
  private fun isFormValid(): Boolean =
      email.isNotEmpty() &&
          isValidEmail(email) &&
          firstName.isNotEmpty() &&
          passwordStrengthChecker.isValidPassword(password)

  fun onEmailChanged(s: String) {
    email = s
    publishState()
  }

  fun onEmailTouched() {
    emailTouched = true
    publishState()
  }

  fun onFirstNameTouched() {
    firstNameTouched = true
    publishState()
  }

  fun onPasswordTouched() {
    passwordTouched = true
    publishState()
  }

  fun onFirstNameChanged(s: String) {
    firstName = s
    publishState()
  }

  fun onLastNameChanged(s: String) {
    lastName = s
    publishState()
  }

  fun onPasswordChanged(s: String) {
    password = s
    publishState()
  }

  fun submit(firstName: String, lastName: String, email: String, password: String) {

    this.firstName = firstName
    this.lastName = lastName
    this.email = email
    this.password = password
    // When invalid, errors show only for fields already touched.
    if (!isFormValid()) {
      publishState()
      return
    }

    viewModelScope.launch {
      submitting = true
      stateLiveData.postValue(ViewState.Loading)

      // Caching happens before sign-up, and migration runs only after a successful sign-up.
      reportMigrator.cacheReportsForMigration()

      val signUpResult =
          authenticationRepository.signUpWithEmail(
              firstName,
              lastName,
              email,
              password,
          )
      // A reported error and a missing idToken are both treated as failure.
      if (signUpResult.error != null || signUpResult.idToken == null) {
        submitting = false
        // submitting is cleared first so publishState posts the form state rather than Loading.
        publishState()
        eventChannel.emit(AccountCreationEvent.SubmitFailed("Account creation failed"))
      } else {
        userId = signUpResult.idToken ?: ""
        this@AccountCreationViewModel.firstName = firstName
        this@AccountCreationViewModel.lastName = lastName
        this@AccountCreationViewModel.email = email
        this@AccountCreationViewModel.password = password
        reportMigrator.migrateAnonymousReportsToCurrentUser()
        // Loading remains the last state posted on this path.
        eventChannel.emit(AccountCreationEvent.SubmitSucceeded(email, userId, password))
      }
    }
  }
}
