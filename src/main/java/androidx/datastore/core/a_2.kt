package androidx.datastore.core

import M.s_2
import z3.E_2

/**
 * Creates [DataStore] instances.
 */
internal object a_2 {
    /**
     * Creates a [DataStore] instance based on the storage.
     *
     * @param storage is the persistence layer driver for the [DataStore].
     * @param corruptionHandler is not used; a new `N.a_2` is always handed on instead.
     * @param migrations are handed to [DataMigrationInitializer].
     * @param scope the coroutine scope that will manage all data read/write operations.
     *
     * @return an <b>instance</b> of [DataStore] for the storage.
     */
    fun a(
        storage: s_2,
        corruptionHandler: N.b_2?,
        migrations: List<Any>,
        scope: E_2
    ): DataStore<Any> {
        // The migrations are wrapped in a single initializer, which is the only init task. An
        // empty migrations list still yields that one entry.
        val dataStore = DataStoreImpl(
            storage,
            listOf(
                DataMigrationInitializer.b(migrations)
            ),
            N.a_2(),
            scope
        )
        return dataStore
    }
}
