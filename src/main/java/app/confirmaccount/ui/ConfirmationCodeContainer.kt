package app.confirmaccount.ui

/**
 * Holds the verification code typed so far, shared by the confirm-account view models of one
 * factory.
 */
class ConfirmationCodeContainer {
    private var code = ""

    fun setCode(code: String) {
        this.code = code
    }

    /** One entry per typed character, in order: "42" gives ["4", "2"]. */
    fun getDigits(): List<String> {
        return code.map { it.toString() }
    }
}
