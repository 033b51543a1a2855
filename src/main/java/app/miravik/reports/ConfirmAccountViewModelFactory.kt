/*
 * Builds the account-confirmation view model from an authentication repository, an auth API
 * wrapper and a confirmation code container fixed at construction, passing the same three
 * instances to every view model it creates.
 */
package app.miravik.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.confirmaccount.ui.ConfirmationCodeContainer
import com.sybedor.miravik.auth.AuthenticationRepository
import com.sybedor.miravik.auth.authapiwrapper.AuthApiWrapper
import com.sybedor.miravik.confirmaccount.ConfirmAccountViewModel

class ConfirmAccountViewModelFactory(
    private val authRepository: AuthenticationRepository,
    private val authApiWrapper: AuthApiWrapper,
    private val confirmationCodeContainer: ConfirmationCodeContainer,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return ConfirmAccountViewModel(
            authRepository,
            authApiWrapper,
            confirmationCodeContainer
        ) as T
    }
}
