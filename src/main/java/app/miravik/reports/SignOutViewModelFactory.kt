package app.miravik.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.sybedor.miravik.auth.AuthenticationRepository
import com.sybedor.miravik.editaccount.EditAccountViewModel

/**
 * Builds the edit-account screen's view model, from which the user also signs out.
 */
@Suppress("UNCHECKED_CAST")
class SignOutViewModelFactory(
    private val authRepository: AuthenticationRepository
) : ViewModelProvider.Factory {
    /**
     * Ignores modelClass; any requested type gets an EditAccountViewModel through the unchecked
     * cast.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return EditAccountViewModel(authRepository) as T
    }
}
