package app.auth

/**
 * Outcome of an e-mail/password sign-in. exception is set only when the sign-in failed.
 */
data class AuthResponse(
    val authData: AuthResponseData,
    val isSuccessful: Boolean,
    val exception: Exception? = null
)
