package storage

/**
 * Keeps the last scan-permission result the server gave, with the time until which it holds.
 */
interface PermissionStorageWrapper {

    /**
     * Stores value (1 allowed, 0 not allowed) and a new expiry counted from now, replacing any
     * earlier record.
     */
    suspend fun save(value: Int)

    /**
     * The stored record, or null if nothing has been saved.
     */
    suspend fun load(): PermissionRecord?
}

/**
 * @param expiry Epoch milliseconds on the server's clock (see ServerClock) after which the value no
 * longer holds.
 */
data class PermissionRecord(val value: Int, val expiry: Long)
