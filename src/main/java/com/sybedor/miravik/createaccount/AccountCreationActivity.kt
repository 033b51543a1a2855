package com.sybedor.miravik.createaccount

import activitycompose.ComposeSetContentHelper
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.sybedor.miravik.confirmaccount.ConfirmAccountActivity
import coroutines.CoroutineLauncher
import createaccount.AccountCreationSingletons
import createaccount.CreateAccountForm
import extras.ExtraKeys
import kotlinx.coroutines.flow.b_2
import app.miravik.reports.AppContainer

class AccountCreationActivity : ComponentActivity() {
    /**
     * viewModels keeps one view model across configuration changes, so the factory is only used
     * when none exists yet for this activity.
     */
    private val viewModel: AccountCreationViewModel by viewModels { viewModelFactory() }

    private fun viewModelFactory(): ViewModelProvider.Factory =
        AppContainer.instance.createAccountCreationViewModelFactory()

    /**
     * Every state replaces the whole Compose content of the activity rather than updating part of
     * it.
     */
    private fun handleUiState(uiState: AccountCreationUiState) {
        when (uiState) {
            AccountCreationUiState.Loading ->
                ComposeSetContentHelper.setContent(this, content = AccountCreationSingletons.instance.loadingContent())
            is AccountCreationUiState.Success ->
                ComposeSetContentHelper.setContent(this) {
                    // Last name gets a change handler but no error text or unfocus handler, so
                    // only first name, email and password are checked on leaving a field.
                    CreateAccountForm.CreateMenuForm(
                        createButtonEnabled = uiState.submitButtonEnabled,
                        onNavigateBack = this::finish,
                        onCreateAccount = viewModel::submit,
                        emailErrorMessage = uiState.emailErrorText,
                        passwordErrorMessage = uiState.passwordErrorText,
                        firstNameErrorMessage = uiState.firstNameErrorText,
                        onFirstNameChanged = viewModel::onFirstNameChanged,
                        onLastNameChanged = viewModel::onLastNameChanged,
                        onEmailChanged = viewModel::onEmailChanged,
                        onPasswordChanged = viewModel::onPasswordChanged,
                        onFirstNameElementUnFocused = viewModel::onFirstNameTouched,
                        onEmailElementUnFocused = viewModel::onEmailTouched,
                        onPasswordElementUnFocused = viewModel::onPasswordTouched)
                }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CoroutineLauncher.launch(lifecycleScope) {
            b_2.f(viewModel.events) {
                when (it) {
                    is AccountCreationEvent.SubmitFailed -> {
                        // Duration 0 is Toast.LENGTH_SHORT.
                        Toast.makeText(baseContext, it.message, 0).show()
                    }
                    is AccountCreationEvent.SubmitSucceeded -> {
                        // Hand the new account's details over to the confirmation screen
                        val intent = Intent(baseContext, ConfirmAccountActivity::class.java)
                        // ConfirmAccountActivity must read its extras with these same keys.
                        val keys = ExtraKeys.instance
                        intent.putExtra(keys.emailKey(), it.email)
                        intent.putExtra(keys.passwordKey(), it.password)
                        intent.putExtra(keys.firstNameKey(), it.firstName)
                        startActivity(intent)
                    }
                }
            }
        }
        // Registered after the events collector is launched; every state emitted goes through
        // handleUiState.
        viewModel.state.observe(this) { handleUiState(it) }
    }
}
