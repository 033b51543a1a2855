/*
 * Builds the change-password view model around the authentication repository it is given.
 */
package app.miravik.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.sybedor.miravik.auth.AuthenticationRepository
import com.sybedor.miravik.changepassword.ChangePasswordViewModel

/**
 * Builds the change-password screen's view model from the shared authentication repository.
 */
@Suppress("UNCHECKED_CAST")
class PasswordResetViewModelFactory(
    private val authRepository: AuthenticationRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // modelClass is ignored, so any requested type gets a ChangePasswordViewModel through the
        // unchecked cast.
        return ChangePasswordViewModel(authRepository) as T
    }
}
