/*
 * Runs the account confirmation screen, where the user enters a code sent to their email. The
 * email, password and uid from the launching intent go to the view model first. Then one-shot
 * events from eventFlow show toasts or restart the task at the main or sign-in screen. The uiState
 * LiveData drives rendering: each new state calls setContent again. Callbacks from the code form
 * go back to the view model.
 */
package com.sybedor.miravik.confirmaccount

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.sybedor.miravik.MainActivity
import com.sybedor.miravik.signin.view.SignInActivity
import extras.ExtraKeys
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.miravik.reports.AppContainer
import app.confirmaccount.ui.CodeConfirmationForm
import app.editaccount.ui.EditAccountComposables

class ConfirmAccountActivity : ComponentActivity() {

    // ── ViewModel ─────────────────────────────────────────────────────────────

    val viewModel: ConfirmAccountViewModel by viewModels { createViewModelFactory() }

    /**
     * The viewModels delegate calls this lazily, on the first read of viewModel, which happens in
     * onCreate.
     */
    private fun createViewModelFactory(): ViewModelProvider.Factory {
        return AppContainer.createConfirmAccountViewModelFactory()
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Populate account details from the intent that launched this screen.
        val email    = intent.getStringExtra(ExtraKeys.emailKey())    ?: ""
        // A missing extra becomes an empty string, so the view model never gets null, and an
        // absent value looks the same as an empty one.
        val password = intent.getStringExtra(ExtraKeys.passwordKey()) ?: ""
        val uid      = intent.getStringExtra(ExtraKeys.uidKey())      ?: ""
        viewModel.setAccountDetails(email, uid, password)

        // Collect one-shot navigation / toast events.
        lifecycleScope.launch {
            // The coroutine runs in lifecycleScope, so it is cancelled only when the activity is
            // destroyed. collectLatest would cancel a handler still running when a new event
            // arrives, but each branch here finishes at once.
            viewModel.eventFlow.collectLatest { event ->
                when (event) {
                    ConfirmAccountEvent.DisplayResendCodeFailure ->
                        Toast.makeText(baseContext, "Resend code failure", Toast.LENGTH_SHORT).show()
                    ConfirmAccountEvent.DisplayResendCodeSuccess ->
                        Toast.makeText(baseContext, "Resend code successful", Toast.LENGTH_SHORT).show()
                    ConfirmAccountEvent.ConfirmationFailed ->
                        Toast.makeText(baseContext, "Confirmation failed", Toast.LENGTH_SHORT).show()
                    ConfirmAccountEvent.ExitWithCompletion -> {
                        Toast.makeText(baseContext, "Account confirmation successful", Toast.LENGTH_SHORT).show()
                        val intent = Intent(baseContext, MainActivity::class.java)
                        // CLEAR_TASK with NEW_TASK empties the current task, this activity
                        // included, so Back cannot return to the confirmation screen.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
                    // This shows the same toast as ExitWithCompletion, but the task restarts at
                    // sign-in instead of the main screen.
                    ConfirmAccountEvent.ExitSuccessfullyToLoginPage -> {
                        Toast.makeText(baseContext, "Account confirmation successful", Toast.LENGTH_SHORT).show()
                        val intent = Intent(baseContext, SignInActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
                }
            }
        }

        // Observe UI state and recompose whenever it changes.
        viewModel.uiState.observe(this) { state -> renderState(state) }
    }

    // ── Rendering ─────────────────────────────────────────────────────────────

    private fun renderState(state: ConfirmAccountUiState) {
        // Each state change replaces the whole composition instead of updating one long-lived one.
        this.setContent {
            // For Success, each entry in state.digits is cut to its first character with first(),
            // which throws on an empty string, so every entry must be non-empty.
            when (state) {
                ConfirmAccountUiState.Loading -> EditAccountComposables.contentLambda()
                is ConfirmAccountUiState.Success -> CodeConfirmationForm(
                    email = state.email,
                    digits = state.digits.map { it.first() },
                    resendEnabled = state.isResendCodeButtonEnabled,
                    resendCodeText = state.resendCodeText,
                    onBackClick = {
                        val intent = Intent(baseContext, MainActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    },
                    onCodeInputChange = { number -> viewModel.onCodeInputChanged(number) },
                    onCodeSubmission = { viewModel.handleCodeSubmission() },
                    onResendCodeClick = { viewModel.handleResendCodeClick() },
                )
            }
        }
    }
}
