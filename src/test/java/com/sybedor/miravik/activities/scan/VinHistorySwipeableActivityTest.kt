/*
 * Opens TroubleCodesActivity as the Read Codes tile does, then adds one VIN to the history kept in
 * VehicleSettings. A touch on the history button must start VinHistorySwipeableActivity for a
 * result. That screen is run for a result, its single row is tapped, and its RESULT_OK result is
 * handed back to the trouble codes screen. That screen must then put the VIN into its text field.
 */
package com.sybedor.miravik.activities.scan

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sybedor.miravik.R
import com.sybedor.miravik.vehicle.VehicleSettings
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import testing.startedApp
import testing.dropLink
import testing.idleUntil

/** The VIN bar's history button: earlier VINs are listed, and the one tapped fills the VIN bar. */
@RunWith(AndroidJUnit4::class)
class VinHistorySwipeableActivityTest {

    @After
    fun tearDown() {
        dropLink() // as the user's Disconnect does
    }

    @Test
    fun historyButtonListsEarlierVinsAndTheTappedOneFillsTheVinBar() {
        // The app must be started before the activity is launched.
        startedApp()

        // as the Scan tab's Read Codes tile opens the trouble codes screen
        val codes = ActivityScenario.launch<TroubleCodesActivity>(
            Intent(androidx.test.core.app.ApplicationProvider.getApplicationContext(), TroubleCodesActivity::class.java)
                .putExtra("CLEAR_MODE", false)
        )
        codes.use {
            lateinit var activity: TroubleCodesActivity
            codes.onActivity { activity = it }
            // Lets the screen finish starting before the history is changed and the button is
            // touched.
            shadowOf(Looper.getMainLooper()).idle()
            // The VIN is added after the screen is up, so the history screen reads it when it is
            // opened, not at start.
            VehicleSettings.getInstance().addVinToHistory("1HGCM82633A004352") // a VIN entered earlier
            val history = activity.findViewById<View>(R.id.history_button)
            // A raw ACTION_UP touch at the origin is sent instead of performClick, and it is what
            // makes the history screen start.
            history.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 0f, 0f, 0))
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(VinHistorySwipeableActivity::class.java.name, request.intent.component!!.className)
            // The request code is kept with the request, and its intent is reused when the result
            // is delivered.
            assertEquals(57005, request.requestCode)

            // launchActivityForResult lets the test read what the history screen returns once it
            // finishes.
            val picked = ActivityScenario.launchActivityForResult<VinHistorySwipeableActivity>(request.intent).use { scenario ->
                scenario.onActivity { historyScreen ->
                    val list = historyScreen.findViewById<ListView>(R.id.vinMenuListView)
                    // Each row is built through getView with no recycled view, so no layout pass
                    // is needed.
                    val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
                    assertEquals(listOf("1HGCM82633A004352"),
                        rows.map { it.findViewById<TextView>(R.id.vinText).text.toString() })
                    // The index is looked up by the row's text rather than assumed to be 0.
                    val honda = rows.indexOfFirst { it.findViewById<TextView>(R.id.vinText).text.toString() == "1HGCM82633A004352" }
                    // An item click with the row's view and position, as a tap would send.
                    list.performItemClick(rows[honda], honda, honda.toLong())
                }
                // The result exists only after the history screen finishes, so the test waits for
                // it.
                idleUntil("the history screen's result") { scenario.result != null }
                scenario.result
            }
            // A picked VIN comes back as RESULT_OK.
            assertEquals(Activity.RESULT_OK, picked.resultCode)

            // The result is delivered to the trouble codes screen by hand, matched to the intent
            // it started.
            shadowOf(activity).receiveResult(request.intent, picked.resultCode, picked.resultData)
            // The VIN bar is filled asynchronously after the result, hence the wait.
            idleUntil("the VIN bar") { activity.findViewById<EditText>(R.id.edit_text).text.toString() == "1HGCM82633A004352" }
        }
    }
}
