package permissions

import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import storage.PermissionRecord
import storage.PermissionStorageWrapper
import storage.ServerClock

/**
 * Keeps the scan permission in the given SharedPreferences (the app uses the "USER_PERMISSIONS"
 * file). Each save grants the value for VALIDITY_MILLIS from the time of saving.
 */
class PermissionPreferences(private val sharedPreferences: SharedPreferences) : PermissionStorageWrapper {

    override suspend fun save(value: Int) {
        // The expiry is kept on the server's clock, which the repository turns back into device
        // time with the same offset.
        val serverNow = System.currentTimeMillis() - ServerClock.instance.offset()
        withContext(Dispatchers.IO) {
            sharedPreferences.edit()
                .putInt(VALUE_KEY, value)
                .putLong(EXPIRY_KEY, serverNow + VALIDITY_MILLIS)
                .commit()
        }
    }

    override suspend fun load(): PermissionRecord? {
        return withContext(Dispatchers.IO) {
            if (!sharedPreferences.contains(VALUE_KEY) || !sharedPreferences.contains(EXPIRY_KEY)) {
                null
            } else {
                PermissionRecord(sharedPreferences.getInt(VALUE_KEY, 0), sharedPreferences.getLong(EXPIRY_KEY, 0L))
            }
        }
    }

    companion object {
        private const val VALUE_KEY = "BD_MAX_PERMISSION"
        private const val EXPIRY_KEY = "BD_MAX_PERMISSION_EXPIRY"

        /** How long a fetched permission holds without a new fetch: 7 days. */
        const val VALIDITY_MILLIS = 7L * 24 * 60 * 60 * 1000
    }
}
