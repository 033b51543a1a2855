/*
 * Builds the account-creation view model from the authentication repository and report migrator
 * given at construction, adding a new PasswordValidator for each view model.
 */
package app.miravik.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.auth.PasswordValidator
import com.sybedor.miravik.auth.AuthenticationRepository
import com.sybedor.miravik.createaccount.AccountCreationViewModel
import com.sybedor.miravik.reports.model.ReportMigrator

// File: AccountCreationViewModelFactory.kt
@Suppress("UNCHECKED_CAST")
class AccountCreationViewModelFactory(
    private val authRepository: AuthenticationRepository,
    private val reportMigrator: ReportMigrator
) : ViewModelProvider.Factory {
    /**
     * Ignores modelClass and extras and returns AccountCreationViewModel for any request; the cast
     * to T is unchecked, so a mismatched type only shows up where the caller uses the result.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return AccountCreationViewModel(
            authRepository,
            PasswordValidator(),
            reportMigrator
        ) as T
    }
}
