package confirmcode

/**
 * Outcome of a verification-code check: the HTTP status, whether the server accepted the code,
 * and the server's message. Callers read only statusCode and isSuccessful.
 */
data class ConfirmCodeResponse(
    val statusCode: Int,
    val isSuccessful: Boolean,
    private val message: String? = null
)
