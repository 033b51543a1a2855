/*
 * Builds a single-process DataStore coordinator for the given file path.
 */
package datastore

import androidx.datastore.core.SingleProcessCoordinator

object CoordinatorFactory {
    fun createCoordinator(filePath: String): ProcessCoordinator {
        return SingleProcessCoordinator(filePath)
    }
}
