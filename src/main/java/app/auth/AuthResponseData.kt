package app.auth

import com.google.firebase.auth.AuthCredential

/**
 * The signed-in account; email and uid are empty strings when there is none.
 */
data class AuthResponseData(
    val email: String,
    val uid: String,
    val credential: AuthCredential?
)
