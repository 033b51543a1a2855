/*
 * Drives a sign-in screen from a view model by observing its UI state and redrawing the Compose
 * content on every change: a placeholder while loading, then the credential form. Form input and
 * button taps go straight to the view model, which replies with one-off events collected in
 * onCreate. Each event becomes a navigation (main screen, password reset, account confirmation), a
 * toast, finishing the activity, or a Google, Apple or Microsoft sign-in flow whose outcome is
 * passed back to the view model. The Google result returns through onActivityResult rather than a
 * callback.
 */
package com.sybedor.miravik.signin.view

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import app.auth.ConstantHolder
import app.auth.GoogleSignInStarter
import app.auth.MicrosoftSignInHelper
import app.miravik.reports.AppContainer
import com.sybedor.miravik.MainActivity
import com.sybedor.miravik.R
import com.sybedor.miravik.activities.account.PasswordResetActivity
import com.sybedor.miravik.activities.more.PrivacyStatementActivity
import com.sybedor.miravik.auth.AppleAuthenticator
import com.sybedor.miravik.confirmaccount.ConfirmAccountActivity
import com.sybedor.miravik.signin.viewmodel.SignInEvent
import com.sybedor.miravik.signin.viewmodel.SignInState
import com.sybedor.miravik.signin.viewmodel.SignInViewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import extras.ExtraKeys
import app.editaccount.ui.EditAccountComposables
import signin.SignInContent

class SignInActivity : ComponentActivity() {

    /**
     * The viewModels delegate keeps the same view model across configuration changes, so state and
     * event streams survive rotation; the factory comes from AppContainer.
     */
    private val viewModel: SignInViewModel by viewModels { viewModelFactory() }

    private fun viewModelFactory() = AppContainer.createSignInViewModelFactory()

    /**
     * Replaces the whole composition with the shared lambda, discarding any form that was shown.
     */
    private fun showSplash() {
        setContent(content = EditAccountComposables.contentLambda)
    }

    /**
     * Called for every Success state, so the form text is always taken from the state; typed
     * characters appear only after onEmailChanged or onPasswordChanged produces a new state.
     */
    private fun displaySuccess(state: SignInState.Success) {
        setContent { // Go to sign in page
            SignInContent(
                emailText = state.emailText,
                passwordText = state.passwordText,
                isEnabled = state.signInButtonBlue,
                onEmailTextChange = { viewModel.onEmailChanged(it) },
                onPasswordTextChange = { viewModel.onPasswordChanged(it) },
                onBackClick = { viewModel.onBackClick() },
                onLoginSubmission = { viewModel.onEmailSignInClick() },
                onGetHelpClick = { viewModel.onForgotPasswordClick() },
                onPrivacyPolicyClick = {
                    startActivity(
                        Intent(
                            this@SignInActivity,
                            PrivacyStatementActivity::class.java
                        )
                    )
                },
                onGoogleSignInClick = { viewModel.onGoogleSignInClick() },
                onAppleSignInClick = { viewModel.onAppleSignInClick() },
                onMicrosoftSignInClick = { viewModel.onMicrosoftSignInClick() }
            )
        }    }

    private fun handleState(state: SignInState) {
        when (state) {
            SignInState.Loading -> showSplash()
            is SignInState.Success -> displaySuccess(state)
        }
    }

    private fun observeState() {
        // The observer is tied to this activity's lifecycle, so states arrive only while it is
        // active, and the latest state is redelivered after recreation.
        viewModel.uiState.observe(this) { handleState(it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results whose request code matches the shared constant are forwarded; all others
        // stop after the super call.
        if (requestCode == ConstantHolder.instance.value) {
            viewModel.onGoogleSignInActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        observeState()
        // Collection is cancelled with the activity's lifecycleScope; collectLatest would cancel
        // an unfinished handler if a newer event arrived.
        lifecycleScope.launch {
            viewModel.events.collectLatest { event ->
                when (event) {
                    is SignInEvent.Main -> {
                        val start = Intent(baseContext, MainActivity::class.java)
                        // CLEAR_TASK together with NEW_TASK clears the existing task, so Back from
                        // the main screen cannot return here.
                        start.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(start)
                    }

                    SignInEvent.PasswordReset -> {
                        val i = Intent(baseContext, PasswordResetActivity::class.java)
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        i.putExtra("reset_pw", "main_splash")
                        startActivity(i)
                    }

                    is SignInEvent.ShowError ->
                        Toast.makeText(baseContext, event.message, Toast.LENGTH_SHORT).show()

                    is SignInEvent.ConfirmAccount -> {
                        // The application context only names the target component; the launch
                        // itself goes through this activity's startActivity.
                        Intent(applicationContext, ConfirmAccountActivity::class.java)
                            .apply {
                                putExtra(ExtraKeys.emailKey(), event.email)
                                putExtra(ExtraKeys.passwordKey(), event.code)
                                putExtra(ExtraKeys.uidKey(), event.token)
                            }.also {
                                startActivity(it)
                            }
                    }

                    SignInEvent.Finish ->
                        finish()

                    SignInEvent.GoogleSignIn -> {
                        // A new starter is created for each request, and its result comes back
                        // through onActivityResult, filtered by the request code.
                        val loginStarter = GoogleSignInStarter()
                        loginStarter.startSignIn(this@SignInActivity, getString(R.string.default_web_client_id))
                    }

                    // Success only notifies the view model and ignores the returned value; failure
                    // shows a fixed toast and never reaches the view model.
                    SignInEvent.AppleSignIn ->
                        AppleAuthenticator().signIn(
                            activity = this@SignInActivity,
                            onSuccess = { _ -> viewModel.onAppleLoginSucceeded() },
                            onFailure = { _ ->
                                Toast.makeText(baseContext, "Apple sign in failed", Toast.LENGTH_SHORT).show()
                            }
                        )

                    SignInEvent.MicrosoftSignIn -> {
                        // The helper returns its result directly, and that value goes to the view
                        // model in the same step.
                        val microsoft = MicrosoftSignInHelper().signInWithMicrosoft(this@SignInActivity)
                        viewModel.onMicrosoftSignInResult(microsoft)
                    }
                }
            }
        }
    }
}
