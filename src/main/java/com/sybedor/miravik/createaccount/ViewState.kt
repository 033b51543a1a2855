package com.sybedor.miravik.createaccount

/** View state modeling for the account creation screen. */
sealed class ViewState {
  data object Loading : ViewState()

  /**
   * This holds the form's state, not a sign-up result. Empty error text means no error.
   */
  data class Success(
      val isSubmitButtonEnabled: Boolean,
      val firstNameErrorText: String,
      val emailErrorText: String,
      val passwordErrorText: String,
  ) : ViewState()
}
