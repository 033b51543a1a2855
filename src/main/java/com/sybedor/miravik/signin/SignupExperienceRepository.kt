/*
 * Decides whether to show the sign-up sheet from counts and a timestamp kept in persistent
 * storage, and records app launches and sheet shows. getShouldShowSheet reads the stored values,
 * handleAppLaunch increments the launch counter in the background, and handleSheetShown resets
 * that counter and bumps the show count.
 */
package com.sybedor.miravik.signin

import app.time.Clock
import com.sybedor.miravik.datastore.DataStoreWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

class SignupExperienceRepository (
    private val dataStoreWrapper: DataStoreWrapper,
    private val timeWrapper: Clock
) {
    // 90 days in milliseconds
    private val sheetCooldownMillis = 7_776_000_000L
    private val maxSheetShows = 100
    private var sheetShown = false

    suspend fun getShouldShowSheet(): Boolean {
        val signUpShownCount = dataStoreWrapper.getSignUpSheetShownCount()
        // Once the show cap is reached, this check wins over every condition below.
        if(signUpShownCount >= maxSheetShows)
            return false

        val appLaunchesBeforeShow = 3
        val appLaunchCount =  dataStoreWrapper.getAppLaunchCountSinceLastSignUpSheetShown()
        val timeShown = dataStoreWrapper.getTimeLastSignUpSheetWasShown()

        val meetsLaunchCountCondition =  appLaunchCount >= appLaunchesBeforeShow
        val meetsCooldownCondition = timeWrapper.getCurrentTimeMillis() - timeShown >= sheetCooldownMillis
        val firstShowCondition = signUpShownCount == 0

        // Any one condition is enough, so 2 launches plus 91 days since the last show still
        // returns true.
        return  meetsCooldownCondition || meetsLaunchCountCondition || firstShowCondition
    }

    fun handleAppLaunch(onComplete: ()->Unit) {
        // Runs in a new scope on the IO dispatcher, so onComplete is called on that thread only
        // after the increment finishes.
        CoroutineScope(Dispatchers.IO).launch {
            dataStoreWrapper.incrementAppLaunchCount()
            onComplete()
        }
    }

    suspend fun handleSheetShown() {
        // This flag belongs to this instance, so repeated calls record only one show until a new
        // instance is created.
        if(!sheetShown) {
            dataStoreWrapper.resetAppLaunchCount()
            dataStoreWrapper.incrementSignUpSheetShownCount()
            sheetShown = true
        }
    }


}
