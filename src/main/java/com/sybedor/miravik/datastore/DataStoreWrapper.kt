/*
 * Stores three values for a sign-up sheet in a Preferences DataStore: app launches since the sheet
 * was last shown, how many times it has been shown, and the epoch-millisecond time of the last
 * showing. Reads take the current snapshot on the IO dispatcher and treat missing keys as zero.
 * Writes go through edit, which applies each read-modify-write atomically.
 */
package com.sybedor.miravik.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

import kotlinx.coroutines.Dispatchers

class DataStoreWrapper(
    private val dataStore: DataStore<Preferences>,
) {

  private val sheetShownCounterKey = intPreferencesKey("SHEET_SHOWN_COUNTER")
  private val appLaunchedCounterKey = intPreferencesKey("APP_LAUNCHED_COUNTER")
  /**
   * Despite the key name, the stored value is the absolute time of the last showing.
   */
  private val timeSheetLastShownKey = longPreferencesKey("TIME_SINCE_SHEET_LAST_SHOWN")

  suspend fun getAppLaunchCountSinceLastSignUpSheetShown(): Int {
    return withContext(Dispatchers.IO) {
      // first() reads one snapshot and stops collecting.
      val preferences = dataStore.data.first()
      preferences[appLaunchedCounterKey] ?: 0
    }
  }

  suspend fun getSignUpSheetShownCount(): Int {
    return withContext(Dispatchers.IO) {
      val preferences = dataStore.data.first()
      preferences[sheetShownCounterKey] ?: 0
    }
  }

  suspend fun getTimeLastSignUpSheetWasShown(): Long {
    return withContext(Dispatchers.IO) {
      val preferences = dataStore.data.first()
      // 0L means the sheet has never been shown.
      preferences[timeSheetLastShownKey] ?: 0L
    }
  }

  suspend fun incrementAppLaunchCount() {
    dataStore.edit { preferences ->
      val currentCount = preferences[appLaunchedCounterKey] ?: 0
      // Reading and writing inside edit means concurrent increments are not lost.
      preferences[appLaunchedCounterKey] = currentCount + 1
    }
  }

  suspend fun incrementSignUpSheetShownCount() {
    dataStore.edit { preferences ->
      val currentCount = preferences[sheetShownCounterKey] ?: 0
      preferences[sheetShownCounterKey] = currentCount + 1
      // The timestamp is written in the same edit as the count, so both change together.
      preferences[timeSheetLastShownKey] = kotlinx.datetime.Clock.System.now().toEpochMilliseconds()
    }
  }

  suspend fun resetAppLaunchCount() {
    // Only the launch counter is cleared; the shown count and timestamp are kept.
    dataStore.edit { preferences -> preferences[appLaunchedCounterKey] = 0 }
  }
}
