/*
 * Backs an account-editing screen by keeping edited first and last names in memory and comparing
 * them with the repository to decide what the screen shows. It also runs logout, deletion and save
 * through the repository. Every change ends in updateState, which rebuilds a full Success snapshot
 * and publishes it through state. Long operations publish Loading first and a fresh snapshot
 * afterwards. One-shot outcomes, such as leaving the screen or showing a message, go through
 * events rather than state.
 */
package com.sybedor.miravik.editaccount

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sybedor.miravik.auth.AuthenticationRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class EditAccountViewModel(private val authRepository: AuthenticationRepository) : ViewModel() {
    private val mutableState = MutableLiveData<EditAccountState>()
    val state: LiveData<EditAccountState> = mutableState

    /**
     * Created with no replay and no buffer, so an event emitted while nothing collects events is
     * dropped rather than queued.
     */
    private val eventChannel: MutableSharedFlow<EditAccountEvent> =
        MutableSharedFlow()
    val events: SharedFlow<EditAccountEvent> = eventChannel

    /**
     * Local edits, compared with the repository values on every updateState.
     */
    private var firstName: String? = null
    private var lastName: String? = null

    /**
     * Runs before the prompt flags below are initialized, so this first updateState reads their
     * default false.
     */
    init {
        firstName = authRepository.getDisplayName()
        lastName = authRepository.getProviderName()
        updateState()
    }

    private var deleteAccountPromptVisible: Boolean = false
    private var thirdPartyDeletePromptVisible: Boolean = false

    private fun updateState() {
        // Save shows only while an edit differs from the repository: with stored first name Ann,
        // setFirstName("Anna") gives true, and setting Ann again gives false.
        val isNameChanged =
            lastName != authRepository.getProviderName() || firstName != authRepository.getDisplayName()

        mutableState.value = EditAccountState.Success(
            firstName = this.firstName,
            lastName = this.lastName,
            email = authRepository.getEmail().orEmpty(),
            isSaveButtonVisible = isNameChanged,
            isChangePasswordButtonVisible = authRepository.isPasswordUser(),
            isAccountDeletionPromptVisible = deleteAccountPromptVisible,
            isThirdPartyAccountDeletionPromptVisible = thirdPartyDeletePromptVisible,
        )
    }

    fun hideDeleteAccountPrompt() {
        deleteAccountPromptVisible = false
        updateState()
    }

    fun showDeleteAccountPrompt() {
        deleteAccountPromptVisible = true
        updateState()
    }

    fun handleDeleteAccountYesClick() {
        // Launched on viewModelScope, so it is cancelled if the view model is cleared
        // mid-deletion, and Exit is then not emitted.
        viewModelScope.launch {
            if (authRepository.isPasswordUser()) {
                mutableState.value = EditAccountState.Loading

                authRepository.deleteAccount()
            } else if (authRepository.isAppleUser()) {
                mutableState.value = EditAccountState.Loading

                authRepository.deleteAccount()
            } else if (authRepository.isGoogleUser()) {
                mutableState.value = EditAccountState.Loading

                authRepository.deleteAccount()
            } else {
                mutableState.value = EditAccountState.Loading

                authRepository.deleteAccount()
            }

            // Replaces Loading with a fresh snapshot before the screen is told to exit.
            updateState()

            eventChannel.emit(EditAccountEvent.Exit)
        }
    }

    fun hideDeleteThirdPartyAccountPrompt() {
        thirdPartyDeletePromptVisible = false
        updateState()
    }

    fun handleDeleteThirdPartyAccountYesClick() {
        viewModelScope.launch {

            updateState()
        }
    }

    fun setFirstName(text: String) {
        this.firstName = text

        updateState()
    }

    fun setLastName(text: String) {
        this.lastName = text

        updateState()
    }

    fun handleLogoutClick() {
        viewModelScope.launch {
            authRepository.logout()

            eventChannel.emit(EditAccountEvent.Exit)
        }
    }

    fun handleSaveButtonClick() {
        viewModelScope.launch {
            // Loading stands in for the form while the repository call runs; updateState
            // afterwards restores it with the same local names.
            mutableState.value = EditAccountState.Loading

            val success = authRepository.signInWithEmailAndPassword(
                firstName ?: "",
                lastName ?: ""
            )

            updateState()

            // The message depends only on the returned Boolean; the local names are kept either
            // way, so a failed save leaves Save visible.
            if (success)
                eventChannel.emit(EditAccountEvent.ShowMessage("Name change successful"))
            else
                eventChannel.emit(EditAccountEvent.ShowMessage("Name change failed"))
        }
    }

}
