package app.prefs

import preferences.PreferenceStore

/**
 * The user's display and sign-in settings, read from the same preferences file and under the same
 * keys as VehicleSettings, so a change made through either is seen by both.
 */
class UserSessionPrefs(private val preferenceStore: PreferenceStore) {

    private val activeUnitsKey = "ACTIVE_UNITS"
    private val newUserSignInKey = "NEW_USER_SIGN_IN"

    /**
     * Set by the sign-up flow for a newly created account, until clearNewUserSignIn.
     */
    val isNewUserSignIn: Boolean
        get() = preferenceStore.getBoolean(newUserSignInKey, false)

    fun clearNewUserSignIn() {
        preferenceStore.putBoolean(newUserSignInKey, false)
    }

    /**
     * True when metric units (km) are chosen; unset reads as metric, as in VehicleSettings.
     */
    fun hasActiveUnits(): Boolean {
        return preferenceStore.getBoolean(activeUnitsKey, true)
    }
}
