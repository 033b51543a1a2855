/*
 * Adds a bdDataStore property to any Context that gives a Preferences DataStore kept under the
 * name bd_data.
 */
package app.miravik.reports

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.bdDataStore: DataStore<Preferences> by preferencesDataStore(name = "bd_data")
