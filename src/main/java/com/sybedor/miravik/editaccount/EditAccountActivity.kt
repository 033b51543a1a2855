/*
 * Shows an account-editing screen whose Compose content is rebuilt from the state a view model
 * publishes, and sends the form's user actions back to that view model. onCreate sets up two
 * channels. A lifecycle-aware state observer calls renderState, which chooses a loading or form
 * layout through setContent. A coroutine collects one-off events that either show a toast or leave
 * for the main screen. The view model is the only shared state, reached through the lazy viewModel
 * property.
 */
package com.sybedor.miravik.editaccount

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Alignment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.miravik.reports.AppContainer
import app.editaccount.ui.EditAccountComposables
import app.editaccount.ui.editAccountForm
import com.sybedor.miravik.MainActivity
import com.sybedor.miravik.changepassword.ChangePasswordActivity
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class EditAccountActivity : ComponentActivity() {
    companion object {
        /**
         * Reads the delegated property, so the first call triggers the factory-backed lookup and
         * later calls return the same instance.
         */
        private fun getViewModel(activity: EditAccountActivity): EditAccountViewModel {
            return activity.viewModel
        }

        /**
         * The factory comes from the shared application container; viewModels calls it only when
         * no view model is already stored for this activity, for example not after a rotation.
         */
        private fun createViewModelFactory(): ViewModelProvider.Factory {
            return AppContainer.instance.createSignOutViewModelFactory()
        }

        private fun renderState(
            activity: EditAccountActivity,
            state: EditAccountState
        ) {
            // Each new state replaces the whole composition through setContent, so the form is
            // rebuilt from the latest Success values rather than patched.
            when (state) {
                is EditAccountState.Success -> {
                    activity.setContent {
                        // Read once per Success render; every callback below routes to this
                        // instance.
                        val viewModel = getViewModel(activity)

                        Box(contentAlignment = Alignment.TopStart) {}
                        // Text edits only go to setFirstName and setLastName, and the fields show
                        // whatever the next emitted state carries. Password change opens another
                        // activity while this one stays on the back stack; back simply finishes
                        // this screen.
                        editAccountForm(
                            state.email,
                            state.firstName,
                            state.lastName,
                            state.isSaveButtonVisible,
                            state.isChangePasswordButtonVisible,
                            state.isAccountDeletionPromptVisible,
                            state.isThirdPartyAccountDeletionPromptVisible,
                            onBackClick = { activity.finish() },
                            onChangePasswordSubmission = {
                                activity.startActivity(
                                    Intent(
                                        activity,
                                        ChangePasswordActivity::class.java
                                    )
                                )
                            },
                            { viewModel.handleLogoutClick() },
                            onFirstNameChange = { viewModel.setFirstName(it) },
                            onLastNameChange = { viewModel.setLastName(it) },
                            onSaveButtonClick = {
                                viewModel.handleSaveButtonClick()
                            },
                            onDeleteAccountButtonClick = {
                                viewModel.showDeleteAccountPrompt()
                            },
                            onDeleteAccountDialogYesClick = {
                                viewModel.handleDeleteAccountYesClick()
                            },
                            onDeleteAccountDialogCancelClick = {
                                viewModel.hideDeleteAccountPrompt()
                            },
                            onDeleteThirdPartyAccountDialogYesClick = {
                                viewModel.handleDeleteThirdPartyAccountYesClick()
                            },
                            onDeleteThirdPartyAccountDialogCancelClick = {
                                viewModel.hideDeleteThirdPartyAccountPrompt()
                            }
                        )
                    }
                }

                // The loading layout is shared content that takes no callbacks.
                EditAccountState.Loading -> {
                    activity.setContent(
                        content =
                            EditAccountComposables.contentLambda
                    )
                }
            }
        }
    }

    /**
     * Held by the activity's ViewModelStore, so it survives configuration changes.
     */
    private val viewModel: EditAccountViewModel by viewModels {
        createViewModelFactory()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val viewModel = getViewModel(this)

        // The observer is bound to this activity's lifecycle, so renders happen only while it is
        // started and stop once it is destroyed.
        viewModel.state.observe(this) { state ->
            renderState(this, state)
        }

        lifecycleScope.launch {
            // collectLatest cancels an unfinished handler when a newer event arrives; both
            // handlers here finish without suspending.
            viewModel.events.collectLatest { event ->
                when (event) {
                    is EditAccountEvent.ShowMessage -> {
                        Toast.makeText(
                            baseContext,
                            event.message,
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    EditAccountEvent.Exit -> {
                        val nextActivity = Intent(baseContext, MainActivity::class.java)
                        // NEW_TASK together with CLEAR_TASK removes every activity in the task,
                        // this one included, so back cannot return to the edit screen.
                        nextActivity.flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        this@EditAccountActivity.startActivity(nextActivity)
                    }
                }
            }
        }
    }
}
