/*
 * Holds a status code and an optional, privately held body message.
 */
package verification

data class SendVerificationEmailResponse(
    val statusCode: Int,
    private val bodyMessage: String? = null
)
