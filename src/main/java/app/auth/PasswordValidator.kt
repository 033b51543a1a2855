package app.auth

/**
 * Password strength rule of the account screens: at least 8 characters, the length the change
 * password form also asks for before it enables continue.
 */
class PasswordValidator {
    fun isValidPassword(password: String): Boolean {
        return getValidationErrors(password) == null
    }

    /** The message to show for password, or null when it passes. */
    fun getValidationErrors(password: String): String? {
        return if (password.length < MIN_LENGTH) {
            "Password must be at least $MIN_LENGTH characters"
        } else {
            null
        }
    }

    private companion object {
        const val MIN_LENGTH = 8
    }
}
