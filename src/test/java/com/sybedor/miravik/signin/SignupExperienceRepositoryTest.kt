/*
 * Tests when SignupExperienceRepository asks for the sign-up sheet to be shown. Each repository
 * works on a preferences DataStore in a temporary folder and uses a Clock shifted from real time
 * by a fixed offset. Sharing one store between two repositories lets a test record a showing at
 * one time and read the decision at another.
 */
package com.sybedor.miravik.signin

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import app.time.Clock
import com.sybedor.miravik.datastore.DataStoreWrapper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SignupExperienceRepositoryTest {

    /**
     * A new temporary folder for each test, so no test sees another test's preferences file.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * 90 × 24 × 60 × 60 × 1000 = 7,776,000,000 ms.
     */
    private val ninetyDays = 90L * 24 * 60 * 60 * 1000

    private fun wrapper() = DataStoreWrapper(
        PreferenceDataStoreFactory.create(produceFile = { folder.newFile("bd_data.preferences_pb").also { it.delete() } })
    )

    private fun clockAt(offset: Long) = object : Clock {
        // An offset of `ninetyDays + 1000` puts this clock 90 days and one second after the real
        // time.
        override fun getCurrentTimeMillis() = System.currentTimeMillis() + offset
    }

    private fun launch(repository: SignupExperienceRepository) {
        val done = CountDownLatch(1)
        repository.handleAppLaunch { done.countDown() }
        // Fails unless `handleAppLaunch` calls back within five seconds, so each launch is counted
        // before the next step.
        assertTrue(done.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun sheetShowsFirstTimeThenWaitsForThreeLaunches() = runBlocking {
        val repository = SignupExperienceRepository(wrapper(), clockAt(0))
        assertTrue(repository.getShouldShowSheet())

        repository.handleSheetShown()
        assertFalse(repository.getShouldShowSheet())

        // After a showing, two launches are not enough and the third brings the sheet back.
        launch(repository)
        launch(repository)
        assertFalse(repository.getShouldShowSheet())
        launch(repository)
        assertTrue(repository.getShouldShowSheet())
    }

    @Test
    fun sheetShowsAgainAfterNinetyDaysWithoutLaunches() = runBlocking {
        val store = wrapper()
        // The showing is recorded at the real current time. The second repository then reads the
        // same store 90 days and one second later.
        SignupExperienceRepository(store, clockAt(0)).handleSheetShown()

        assertTrue(SignupExperienceRepository(store, clockAt(ninetyDays + 1000)).getShouldShowSheet())
    }

    @Test
    fun sheetNeverShowsAfterHundredShows() = runBlocking {
        val store = wrapper()
        // The counter is raised 100 times directly. Even with 90 days passed and three launches,
        // the sheet stays hidden.
        repeat(100) { store.incrementSignUpSheetShownCount() }
        val repository = SignupExperienceRepository(store, clockAt(ninetyDays + 1000))
        repeat(3) { launch(repository) }

        assertFalse(repository.getShouldShowSheet())
    }
}
