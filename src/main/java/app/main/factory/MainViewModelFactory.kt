/*
 * Builds MainViewModel for the lifecycle framework, passing it the two repositories injected here.
 */
package app.main.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.auth.GoogleSignInResultParser
import com.sybedor.miravik.auth.AuthenticationRepository
import com.sybedor.miravik.main.MainViewModel
import com.sybedor.miravik.signin.SignupExperienceRepository

class MainViewModelFactory(
    private val authenticationRepository: AuthenticationRepository,
    private val signupExperienceRepository: SignupExperienceRepository
) : ViewModelProvider.Factory {
    /**
     * Neither modelClass nor extras is consulted; each call creates a new MainViewModel with a
     * fresh GoogleSignInResultParser and casts it unchecked to T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T
        =
        MainViewModel(
            authenticationRepository = authenticationRepository,
            googleSignInWrapper = GoogleSignInResultParser(),
            signupExperienceRepository = signupExperienceRepository
        ) as T
}
