/*
 * Shows the account-creation form and reacts to its view model, which comes from a factory that
 * AppContainer supplies. Each emission of the view model's state LiveData redraws the screen, and
 * the form's input callbacks feed back into the view model, while back closes the activity. A
 * coroutine tied to the activity's lifecycle collects one-off events: a failed submit shows a
 * toast, and a successful one opens ConfirmAccountActivity with the email, password and user id.
 */
package com.sybedor.miravik.createaccount

import androidx.activity.compose.setContent
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.sybedor.miravik.confirmaccount.ConfirmAccountActivity
import app.editaccount.ui.EditAccountComposables
import createaccount.CreateMenuForm
import extras.ExtraKeys
import kotlinx.coroutines.launch
import app.miravik.reports.AppContainer

class AccountCreationActivity : ComponentActivity() {
    /**
     * The viewModels delegate keeps one instance across configuration changes, so the factory is
     * only used when no instance exists yet.
     */
    private val viewModel: AccountCreationViewModel by viewModels { viewModelFactory() }

    private fun viewModelFactory(): ViewModelProvider.Factory =
        AppContainer.instance.createAccountCreationViewModelFactory()

    /**
     * Every call replaces the whole composition through setContent, so the screen always matches
     * only the latest state.
     */
    private fun handleUiState(uiState: ViewState) {
        when (uiState) {
            ViewState.Loading ->
                setContent(content = EditAccountComposables.contentLambda)
            is ViewState.Success ->
                setContent {
                    CreateMenuForm(
                        isFormValid = uiState.isSubmitButtonEnabled,
                        onBackClick = this::finish,
                        onSubmitClick = viewModel::submit,
                        emailErrorText = uiState.emailErrorText,
                        passwordErrorText = uiState.passwordErrorText,
                        firstNameErrorText = uiState.firstNameErrorText,
                        onFirstNameTextChange = viewModel::onFirstNameChanged,
                        onLastNameTextChange = viewModel::onLastNameChanged,
                        onEmailTextChange = viewModel::onEmailChanged,
                        onPasswordTextChange = viewModel::onPasswordChanged,
                        onFinishedEditingFirstName = viewModel::onFirstNameTouched,
                        onFinishedEditingEmail = viewModel::onEmailTouched,
                        onFinishedEditingPassword = viewModel::onPasswordTouched)
                }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            viewModel.events.collect {
                when (it) {
                    is AccountCreationEvent.SubmitFailed -> {
                        // A duration of 0 is Toast.LENGTH_SHORT.
                        Toast.makeText(baseContext, it.message, 0).show()
                    }
                    is AccountCreationEvent.SubmitSucceeded -> {
                        // Hand the new account's details over to the confirmation screen
                        val intent = Intent(baseContext, ConfirmAccountActivity::class.java)
                        // The receiving activity must read the extras with the same keys from this
                        // shared instance.
                        val keys = ExtraKeys.instance
                        intent.putExtra(keys.emailKey(), it.email)
                        intent.putExtra(keys.passwordKey(), it.password)
                        intent.putExtra(keys.uidKey(), it.userId)
                        startActivity(intent)
                    }
                }
            }
        }
        // With the activity as lifecycle owner, updates arrive only while it is started and stop
        // when it is destroyed.
        viewModel.state.observe(this) { handleUiState(it) }
    }
}
