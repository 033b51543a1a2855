package network

/**
 * Outcome of logging a health check: the HTTP status (or a local 400/500) and the link to the
 * report's PDF when the server sent one.
 */
data class HealthCheckResult(
    val status: Int,
    val uri: String?
)
