/*
 * Supplies SignInViewModel with the authentication repository, Google sign-in result parser and
 * report migrator it holds, so every view model from one factory shares them.
 */
package app.miravik.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.auth.GoogleSignInResultParser
import com.sybedor.miravik.auth.AuthenticationRepository
import com.sybedor.miravik.reports.model.ReportMigrator
import com.sybedor.miravik.signin.viewmodel.SignInViewModel

/**
 * A custom factory to create a SignInViewModel with its required dependencies.
 */
@Suppress("UNCHECKED_CAST")
class SignInViewModelFactory(
    private val authRepository: AuthenticationRepository,
    private val googleSignInWrapper: GoogleSignInResultParser,
    private val reportMigrator: ReportMigrator
) : ViewModelProvider.Factory {
    /**
     * Returns a SignInViewModel whatever modelClass asks for; the cast to T is unchecked.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return SignInViewModel(authRepository, googleSignInWrapper, reportMigrator) as T
    }
}
