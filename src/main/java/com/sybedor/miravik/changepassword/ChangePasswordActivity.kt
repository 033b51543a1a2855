/*
 * Shows the change-password screen and reacts to a view model obtained through the AppContainer
 * factory. One-shot events, collected in lifecycleScope, show a toast, and a successful change
 * also closes the activity. Each change in the observed form state re-runs setContent, choosing a
 * loading layout or the form. Text edits and submission flow back to the view model through the
 * callbacks handed to ChangePasswordContent.
 */
package com.sybedor.miravik.changepassword

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.miravik.reports.AppContainer
import app.editaccount.ui.EditAccountComposables
import ui.changepassword.ChangePasswordContent

class ChangePasswordActivity : ComponentActivity() {

    /**
     * Created lazily on first access, so the factory is requested only once the activity exists,
     * and viewModels keeps the same instance across configuration changes.
     */
    private val viewModel: ChangePasswordViewModel by viewModels { createViewModelFactory() }

    private fun createViewModelFactory() : ViewModelProvider.Factory =
        AppContainer.instance.createPasswordResetViewModelFactory()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            // collectLatest cancels the handling of an earlier event when a newer one arrives, and
            // lifecycleScope stops the collection when the activity is destroyed.
            viewModel.events.collectLatest { event ->
                when (event) {
                    ChangePasswordEvent.PasswordChanged -> {
                        Toast.makeText(
                            baseContext,
                            "Password successfully changed",
                            Toast.LENGTH_SHORT
                        ).show()
                        finish()
                    }
                    is ChangePasswordEvent.Failure -> {
                        Toast.makeText(baseContext, event.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        viewModel.state.observe(this) { handleState(it) }
    }

    private fun handleState(state: ChangePasswordFormState) {
        when (state) {
            // Every state change replaces the whole composition, not just the parts that differ.
            ChangePasswordFormState.Loading -> {
                setContent(content = EditAccountComposables.contentLambda)
            }
            is ChangePasswordFormState.Success -> {
                setContent {
                    ChangePasswordContent(
                        errorMessage = state.passwordErrorText,
                        canSubmit = state.isContinueEnabled,
                        isLoading = state.isLoading,
                        onCurrentPasswordTextChange = { text -> viewModel.setCurrentPassword(text) },
                        onNewPasswordTextChange = { text -> viewModel.setNewPassword(text) },
                        onBackClick = { finish() },
                        onChangePasswordSubmission = { viewModel.handleChangePasswordSubmission() }
                    ) { finish() }
                }
            }
        }
    }
}
