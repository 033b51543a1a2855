/*
 * Runs the sign-up screen. It renders a Compose layout whenever the view model's state is a
 * success state, and turns one-off view model events into provider sign-ins, toasts or closing the
 * screen. Most button clicks go to the view model, which may answer with an event. Apple and
 * Microsoft results go back to the view model, while the email, login and privacy clicks start
 * other activities directly. onCreate starts both observers, and onResume asks the view model to
 * hide loading.
 */
package com.sybedor.miravik.signup.view

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import app.auth.GoogleSignInStarter
import app.auth.MicrosoftSignInHelper
import com.sybedor.miravik.R
import com.sybedor.miravik.activities.more.PrivacyStatementActivity
import com.sybedor.miravik.auth.AppleAuthenticator
import com.sybedor.miravik.createaccount.AccountCreationActivity
import com.sybedor.miravik.signin.view.SignInActivity
import com.sybedor.miravik.signup.viewmodel.SignUpEvent
import com.sybedor.miravik.signup.viewmodel.SignUpState
import com.sybedor.miravik.signup.viewmodel.SignUpViewModel
import com.sybedor.miravik.utils.FileLogger
import signup.view.SettingsCreateAccountHeaderContent
import signup.view.SignUpSheetContent
import signup.view.TopBar
import app.miravik.reports.AppContainer
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.ui.fonts.AppColors.backgroundColor
import app.ui.fonts.AppColors.divider as dividerColor

internal class SignUpActivity : ComponentActivity() {
    /**
     * Built lazily by the AppContainer factory on first access, which happens when onCreate starts
     * the observers, and kept across configuration changes.
     */
    private val viewModel: SignUpViewModel by viewModels {
        AppContainer.instance.createSignUpViewModelFactory()
    }

    private fun observeUiActions() {
        // This collection lives until the activity is destroyed, so events are still handled while
        // another activity is on top.
        lifecycleScope.launch {
            viewModel.events.collectLatest { event ->
                when (event) {
                    // Closing the screen returns the user to whatever screen started it.
                    SignUpEvent.Success -> finish()
                    is SignUpEvent.Failure -> Toast.makeText(applicationContext, event.message, Toast.LENGTH_SHORT).show()
                    // Google sign-in starts with the web client id taken from string resources.
                    SignUpEvent.GoogleSignUp -> GoogleSignInStarter().startSignIn(
                        this@SignUpActivity,
                        getString(R.string.default_web_client_id)
                    )
                    SignUpEvent.AppleSignUp -> {
                        // A successful Apple result goes to the view model. A failure only logs
                        // and shows a toast, so the view model is not told about it.
                        AppleAuthenticator().signIn(
                            activity = this@SignUpActivity,
                            onSuccess = {
                                FileLogger.debug("SignUpBottomSheet", "Apple sign in successful")
                                viewModel.handleSuccessfulAppleSign(it)
                            },
                            onFailure = {
                                FileLogger.debug("SignUpBottomSheet", "Apple sign in failed: ${it.message}")
                                Toast.makeText(baseContext, "Apple sign in failed", Toast.LENGTH_SHORT).show()
                            },
                        )
                    }
                    // This launches in lifecycleScope instead of suspending inside the collector,
                    // so when collectLatest moves on to a newer event, this sign-in is not
                    // cancelled.
                    SignUpEvent.MicrosoftSignUp -> lifecycleScope.launch {
                        val authResult = MicrosoftSignInHelper().signInWithMicrosoft(this@SignUpActivity)
                        viewModel.handleMicrosoftSignInResult(authResult)
                    }
                }
            }
        }
    }

    /**
     * Only SignUpState.Success renders anything. Each new Success value calls setContent again
     * with its own isLoadingVisible, and any other state leaves the current content as it is.
     */
    private fun observeUiState() = viewModel.state.observe(this) { state ->
        when (state) {
            is SignUpState.Success -> setContent {
                Column(
                    modifier = Modifier.fillMaxSize().background(color = backgroundColor()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // The top bar's back action closes the activity.
                        TopBar("MiraVik Account") { finish() }
                    }
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        HorizontalDivider(thickness = 2.dp, color = dividerColor())
                    }
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // The email click tells the view model and also opens account creation.
                        // The login and privacy clicks open their screens without involving the
                        // view model.
                        SignUpSheetContent(
                            isLoading = state.isLoadingVisible,
                            HeaderContent = { SettingsCreateAccountHeaderContent() },
                            onGoogleSignUpClick = { viewModel.handleGoogleSignUpClick() },
                            onAppleSignUpClick = { viewModel.handleAppleSignUpClick() },
                            onMicrosoftSignUpClick = { viewModel.handleMicrosoftSignUpClick() },
                            onEmailSignUpClick = {
                                viewModel.handleEmailSignUpClick()
                                startActivity(Intent(applicationContext, AccountCreationActivity::class.java))
                            },
                            onAnonymousSignInClick = { viewModel.handleAnonymousSignInClick() },
                            onLoginClick = {
                                startActivity(Intent(applicationContext, SignInActivity::class.java))
                            },
                            onPrivacyPolicyClick = {
                                startActivity(Intent(applicationContext, PrivacyStatementActivity::class.java))
                            },
                        )
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Events are observed before state, and both calls are the first to touch viewModel.
        observeUiActions()
        observeUiState()
    }

    override fun onResume() {
        super.onResume()
        // This runs every time the screen comes back to the foreground, for example after account
        // creation, so a loading indicator left from before is cleared.
        viewModel.hideLoading()
    }
}
