/*
 * Collects AutoCloseables, keyed or not, so closeAll can close them together; anything added after
 * closeAll is closed at once instead of stored.
 */
package app.scope

class CloseableRegistry {
    @Volatile
    private var closed = false

    private val lock = Any()
    private val closeablesByKey = LinkedHashMap<String, AutoCloseable>()
    private val closeables = LinkedHashSet<AutoCloseable>()

    /**
     * Wraps any close failure in a RuntimeException, so one failing closeable stops closeAll
     * before the rest are closed.
     */
    private fun closeThrough(closeable: AutoCloseable?) {
        try {
            closeable?.close()
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    fun add(closeable: AutoCloseable) {
        if (closed) {
            closeThrough(closeable)
            return
        }
        synchronized(lock) { closeables.add(closeable) }
    }

    fun put(key: String, closeable: AutoCloseable) {
        if (closed) {
            closeThrough(closeable)
            return
        }
        // Close whatever was previously registered under the same key
        val toClose = synchronized(lock) { closeablesByKey.put(key, closeable) }
        // Closes the replaced value outside the lock; when the key was new it is null and nothing
        // is closed.
        closeThrough(toClose)
    }

    fun closeAll() {
        // Only the first call closes anything; later calls return at once.
        if (closed) return
        closed = true
        synchronized(lock) {
            for (closeable in closeablesByKey.values) {
                closeThrough(closeable)
            }
            for (closeable in closeables) {
                closeThrough(closeable)
            }
            // Only the unkeyed set is cleared. Keyed entries stay in the map, so getCloseable can
            // still return them, already closed.
            closeables.clear()
        }
    }

    fun getCloseable(key: String): AutoCloseable? = synchronized(lock) { closeablesByKey[key] }
}
