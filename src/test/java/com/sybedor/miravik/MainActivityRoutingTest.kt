/*
 * Robolectric tests of MainActivity launched through the package's launch intent, plus the
 * animated splash and the announcement callback. Each test sets VehicleSettings before launch,
 * drives the main looper, and checks which screens were started, which dialogs appear under which
 * tags, and what the settings hold afterwards. Reflection marks a Firebase user as deleted, clears
 * MainActivity's once-per-process fetch flag, and builds its private announcement callback. The
 * server is started only by the test that downloads, and is stopped after every test.
 */
package com.sybedor.miravik

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.viewpager.widget.ViewPager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.sybedor.miravik.activities.SensorSalesmanActivity
import com.sybedor.miravik.activities.account.AccountSplashActivityMain
import com.sybedor.miravik.activities.more.UpdateFWActivity
import com.sybedor.miravik.fragments.AnimatedSplashActivity
import com.sybedor.miravik.vehicle.VehicleSettings
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.ServerStandIn
import testing.idleUntil
import testing.startedApp

/** MainActivity's start-up routing and the home screen's jobs, run as the launcher opens the app. */
@RunWith(AndroidJUnit4::class)
class MainActivityRoutingTest {

    private val server = ServerStandIn()

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * startedApp() also holds while VehicleSettings still reads the previous test's preferences
     * (its instance outlives the test's application); wait until it reads this application's.
     */
    private fun launcher(): Intent {
        val app = startedApp()
        return app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    }

    /** Class names of the screens MainActivity has started so far. */
    private fun startedScreens(activity: Activity): List<String> =
        generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .map { it.intent.component?.className ?: it.intent.toString() }.toList()

    @Test
    fun aFailedFirmwareUpdateSendsTheUserToUpdateFirmwareBeforeTheSensorPitch() {
        val launch = launcher()
        // The flag is set after launcher returns, so it lands in the preferences this application
        // reads.
        VehicleSettings.getInstance().setFwFailed(true)
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { activity ->
                val started = startedScreens(activity)
                // The started list serves as the failure message, so a failure shows every screen
                // opened.
                assertTrue(started.toString(), started.contains(UpdateFWActivity::class.java.name))
                assertFalse(started.toString(), started.contains(SensorSalesmanActivity::class.java.name))
            }
        }
    }

    @Test
    fun anAccountDeletedElsewhereSendsTheUserToSignInAndBackOnTheScanTabAsksFirst() {
        val launch = launcher()
        val settings = VehicleSettings.getInstance()
        settings.setNeverPaired(false)
        settings.setAccountSignupOffered()
        // Sets up a returning user who is logged in and has already been offered sign-up.
        settings.setLoggedIn(true)
        val auth = FirebaseAuth.getInstance()
        // System.nanoTime makes each run's email unique, so sign-up never meets an existing
        // account.
        val user = auth.createUserWithEmailAndPassword("driver${System.nanoTime()}@mail.example", "secret-pass").result.user!!
        // The account is removed on the server while this device still holds its session: the
        // cached user stays current, but its token can no longer be had.
        FirebaseUser::class.java.getDeclaredField("deleted").apply { isAccessible = true }.setBoolean(user, true)
        // The finally block signs out even if an assertion fails, so the session does not outlive
        // the test.
        try {
            ActivityScenario.launch<MainActivity>(launch).use { scenario ->
                shadowOf(Looper.getMainLooper()).idle()
                scenario.onActivity { activity ->
                    val started = startedScreens(activity)
                    assertTrue(started.toString(), started.contains(AccountSplashActivityMain::class.java.name))

                    // Back on the Scan tab the user is asked before being sent to sign in again.
                    val pager = activity.findViewById<ViewPager>(R.id.viewPager)
                    // Moving to page 2 and then back to page 0, idling after each step, is what
                    // brings up the dialog tagged logged_out.
                    pager.currentItem = 2
                    shadowOf(Looper.getMainLooper()).idle()
                    pager.currentItem = 0
                    shadowOf(Looper.getMainLooper()).idle()
                    val dialog = (activity.supportFragmentManager.findFragmentByTag("logged_out") as DialogFragment)
                        .dialog as AlertDialog
                    // The negative button clears the logged-in flag and starts no screen.
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
                    shadowOf(Looper.getMainLooper()).idle()
                    assertFalse(settings.isLoggedIn())
                    // The earlier startedScreens call drained the queue, so an empty list means
                    // the button started nothing new.
                    assertTrue(startedScreens(activity).isEmpty())
                }
            }
        } finally {
            auth.signOut()
        }
    }

    @Test
    fun theSplashPulsesSlidesAndReturnsToHome() {
        val app = startedApp()
        val controller = Robolectric.buildActivity(AnimatedSplashActivity::class.java, Intent(app, AnimatedSplashActivity::class.java)).setup()
        val splash = controller.get()
        // Polls in 100 ms steps, with 10 passed to idleUntil as its limit.
        idleUntil("the splash to finish", 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            splash.isFinishing
        }
        // The splash reports RESULT_OK as it finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(splash).resultCode)
    }

    /** The announcement download that MainActivity starts once per process, as at a new start of the app. */
    private fun newProcess() =
        MainActivity::class.java.getDeclaredField("motdFetched").apply { isAccessible = true }.setBoolean(null, false)

    @Test
    fun theLauncherDownloadsTheAnnouncementShownAfterTheFirstConnectionThenTheRatingReminderCanBeSnoozed() {
        // The server is started before launch, because the launch itself triggers the download.
        server.start()
        val launch = launcher()
        val app = startedApp()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val settings = VehicleSettings.getInstance()
        settings.setSalesmanShown(true)
        // The rating reminder is switched on, so the second tips broadcast has a reminder to show.
        settings.setRatingReminder(true)
        // Clears the once-per-process flag before launch. Without this, MainActivity would skip
        // the download if an earlier test in this JVM had already made it.
        newProcess()
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            // newer than the stored one (a new user's), so it replaces it and is to be shown
            idleUntil("the announcement") { !settings.isMotdShown() }
            // lines()[1] is the first message line after the date line.
            assertEquals("MiraVik 1.0-b1 for android", settings.motd.lines()[1])
            scenario.onActivity { activity ->
                LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("show-tips"))
                shadowOf(Looper.getMainLooper()).idle()
                val tips = activity.supportFragmentManager.findFragmentByTag("MOTD") as DialogFragment
                // collectTexts gathers every TextView string in the dialog's window, so the check
                // does not depend on which view holds which text.
                val tipsText = collectTexts(tips.dialog!!.window!!.decorView)
                assertTrue(tipsText.toString(), tipsText.contains("What's new in MiraVik 1.0") && tipsText.contains(settings.motd.lines()[4]))
                // Showing the announcement sets the shown flag.
                assertTrue(settings.isMotdShown())
                tips.dismiss()
                shadowOf(Looper.getMainLooper()).idle()

                // The next time only the rating reminder comes; "Remind me later" snoozes it.
                LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("show-tips"))
                shadowOf(Looper.getMainLooper()).idle()
                // The second show-tips broadcast brings the dialog tagged REMINDER, not the
                // announcement again.
                val reminder = activity.supportFragmentManager.findFragmentByTag("REMINDER") as DialogFragment
                val later = reminder.dialog!!.findViewById<Button>(R.id.btnNeutral)
                assertEquals("Remind me later", later.text.toString())
                // Dividing milliseconds by 1000 gives seconds, the unit getRatingReminderTime is
                // compared in.
                val before = System.currentTimeMillis() / 1000
                later.performClick()
                shadowOf(Looper.getMainLooper()).idle()
                assertTrue(settings.isRatingDelayed())
                assertFalse(settings.isAskedToRate())
                // The stored reminder time falls between the seconds read before and after the
                // click.
                assertTrue(settings.getRatingReminderTime() in before..System.currentTimeMillis() / 1000)
            }
        }
    }

    @Test
    fun theFirstBackOnlyHintsAndASecondWithinTwoSecondsLeaves() {
        ActivityScenario.launch<MainActivity>(launcher()).use { scenario ->
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { activity ->
                activity.onBackPressed()
                // The first press shows only this toast and keeps the activity open.
                assertEquals("Double tap the back button to minimize the application.", ShadowToast.getTextOfLatestToast())
                assertFalse(activity.isFinishing)
                // Advancing 2100 ms moves past the two-second window named in the test.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
                activity.onBackPressed() // the window has passed: a first press again
                assertFalse(activity.isFinishing)
                activity.onBackPressed()
                // Two presses within the window finish the activity.
                assertTrue(activity.isFinishing)
            }
        }
    }

    /** The announcement file as DownloadTask stores it: date, then the message lines. */
    @Test
    fun aDownloadedAnnouncementOlderThanTheStoredOneIsDropped() {
        val app = startedApp()
        val settings = VehicleSettings.getInstance()
        settings.motd = "2026-11-01\nold\nold\nold"
        settings.motdDate = "2026-11-01"
        // Stores an announcement and its date, and marks it shown.
        settings.isMotdShown = true
        // MotdCallback is a private nested class. Reflection calls its no-argument constructor and
        // uses the result as the DownloadListener a finished download reports to.
        val callback = Class.forName("com.sybedor.miravik.MainActivity\$MotdCallback").getDeclaredConstructor()
            .apply { isAccessible = true }.newInstance() as app.download.DownloadListener
        // download writes the text to the app's motd file and passes that path to onSuccess, as a
        // finished download would.
        fun download(text: String) = callback.onSuccess(app.getFileStreamPath("motd").apply { writeText(text) }.path)

        // The date line of this file is a month before the stored date.
        download("2026-10-01\nolder\nolder\nolder\n")
        assertEquals("2026-11-01", settings.motdDate)
        assertTrue(settings.motd.startsWith("2026-11-01\nold"))
        // The older file changes nothing: the date, the text and the shown flag all stay as they
        // were.
        assertTrue(settings.isMotdShown())
    }

    /**
     * Walks the views depth first: a ViewGroup yields its children's texts in order, a TextView
     * its own text, and any other view nothing.
     */
    private fun collectTexts(view: android.view.View): List<String> =
        if (view is android.view.ViewGroup) (0 until view.childCount).flatMap { collectTexts(view.getChildAt(it)) }
        else if (view is TextView) listOf(view.text.toString()) else emptyList()
}
