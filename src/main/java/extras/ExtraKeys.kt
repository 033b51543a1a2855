package extras

/**
 * Intent-extra keys shared between screens: the saved-report keys (ReportsActivity writes them,
 * ReportActivity and TroubleCodesActivity read them) and the account keys (sign-in and account
 * creation hand e-mail, password and user id to ConfirmAccountActivity).
 */
object ExtraKeys {
    /** The object itself, for callers that reach the keys through an instance. */
    @JvmStatic
    val instance: ExtraKeys
        get() = this

    /** Boolean: upload the report as soon as it has been generated. */
    @JvmStatic
    fun uploadKey(): String = "AUTO_UPLOAD"

    /** Boolean: the screen shows a saved report instead of scanning. */
    @JvmStatic
    fun passedFlagKey(): String = "LOAD_REPORT"

    /** String: id of the saved report to show. */
    @JvmStatic
    fun passedCodeKey(): String = "REPORT_ID"

    /** String: e-mail of the account to confirm. */
    @JvmStatic
    fun emailKey(): String = "email"

    /** String: password of the account, used to sign in once the code is accepted. */
    @JvmStatic
    fun passwordKey(): String = "password"

    /** String: user id / token that the e-mail verification service checks the code against. */
    @JvmStatic
    fun uidKey(): String = "uid"
}
