package app.auth

import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.GoogleAuthProvider

/**
 * Turns the tokens of a Google sign-in into a Firebase credential.
 */
class GoogleCredentialFactory {
    fun createCredential(idToken: String, accessToken: String?): AuthCredential {
        return GoogleAuthProvider.getCredential(idToken, accessToken)
    }
}
