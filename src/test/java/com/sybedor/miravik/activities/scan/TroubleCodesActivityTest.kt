/*
 * Opens TroubleCodesActivity with CLEAR_MODE false and then true, with no sensor linked, and
 * checks that each mode ends at the not-connected notice. It never reaches the odometer dialog,
 * and the static scanIdle flag ends up true. Each launch is closed before the next, and dropLink
 * runs after the test.
 */
package com.sybedor.miravik.activities.scan

import android.content.Intent
import android.os.Looper
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sybedor.miravik.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import testing.dropLink
import testing.idleUntil
import testing.startedApp

/** The trouble codes screen as the Scan tab opens it, without a connected sensor. */
@RunWith(AndroidJUnit4::class)
class TroubleCodesActivityTest {
    @After
    fun tearDown() {
        dropLink() // as the user's Disconnect does
    }

    /**
     * A missing fragment gives null, and so does a DialogFragment with no dialog yet; a fragment
     * with the tag that is not a DialogFragment makes the cast throw.
     */
    private fun dialogOf(activity: TroubleCodesActivity, tag: String) =
        (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog

    @Test
    fun withoutAConnectedSensorScanAndClearSayNotConnected() {
        startedApp()
        // The same checks run for the scan mode and the clear mode in turn, each in its own
        // scenario.
        for (clear in listOf(false, true)) {
            val intent = Intent(ApplicationProvider.getApplicationContext(), TroubleCodesActivity::class.java).putExtra("CLEAR_MODE", clear)
            ActivityScenario.launch<TroubleCodesActivity>(intent).use { scenario ->
                lateinit var activity: TroubleCodesActivity
                scenario.onActivity { activity = it }
                // Lets the activity post its first dialogs before looking for them.
                shadowOf(Looper.getMainLooper()).idle()
                // The safe calls let the step pass when no scan choice dialog is shown.
                dialogOf(activity, "SCAN_CHOICE")?.findViewById<Button>(R.id.optButton1)?.performClick() // CEL only
                idleUntil("the not-connected notice") { dialogOf(activity, "NotConnected")?.isShowing == true }
                // Without a sensor the flow must stop at the notice and never ask for the
                // odometer.
                assertEquals(null, dialogOf(activity, "Odometer Dialog"))
                // scanIdle is static, so it is read from the class rather than from the activity.
                assertTrue(TroubleCodesActivity.scanIdle)
            }
        }
    }
}
