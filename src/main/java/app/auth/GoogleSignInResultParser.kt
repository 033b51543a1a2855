package app.auth

import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException

/**
 * Reads the result the Google sign-in activity (started by GoogleSignInStarter) returned.
 */
class GoogleSignInResultParser {
    /**
     * The id token of the chosen Google account. Throws ApiException when the sign-in in data
     * failed, IllegalStateException when the sign-in was not asked for an id token.
     */
    fun getIdToken(data: Intent): String {
        val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
        return account.idToken ?: throw IllegalStateException("The Google sign-in returned no id token")
    }
}
