/*
 * Builds the sign-up view model from the authentication repository and report migrator it holds,
 * with no per-call state.
 */
package app.miravik.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.sybedor.miravik.auth.AuthenticationRepository
import com.sybedor.miravik.reports.model.ReportMigrator
import com.sybedor.miravik.signup.viewmodel.SignUpViewModel

@Suppress("UNCHECKED_CAST")
class SignUpViewModelFactory(
    private val authRepository: AuthenticationRepository,
    private val reportMigrator: ReportMigrator
) : ViewModelProvider.Factory {
    /**
     * Ignores modelClass and extras and always returns SignUpViewModel, cast unchecked to T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return SignUpViewModel(authRepository, reportMigrator) as T
    }
}
