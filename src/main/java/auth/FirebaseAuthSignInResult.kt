/*
 * Carries the sign-in outcome, a private new-user flag and an optional exception.
 */
package auth

data class FirebaseAuthSignInResult(
    val isSuccessful: Boolean,
    private val isNewUser: Boolean,
    private val exception: Exception? = null
)
