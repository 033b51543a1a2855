package signupresult

import com.sybedor.miravik.auth.authapiwrapper.signup.SignUpFailureReason

/** Outcome of an account sign-up: an HTTP-like status, the account's token slot and why it failed. */
data class AuthResult2(
    val statusCode: Int,
    val idToken: String?,
    val error: SignUpFailureReason? = null
)
