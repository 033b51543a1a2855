package auth

/**
 * Result of a Firebase password change.
 */
data class FirebaseAuthChangePasswordResult(
    val isSuccessful: Boolean,
    private val errorMessage: String? = null
)
