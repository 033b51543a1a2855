/*
 * Drives two screens of the Live tab in Robolectric. PidSources is launched for a result through
 * the REQUEST_PIDS action and filtered by typing a search. The test clicks one PID's tick and
 * expects that PID to be selected in VehicleManager, with RESULT_OK returned after the activity
 * finishes. DataDetailActivity is opened for one PID, switched to imperial units, and given a
 * custom maximum through its dialog; the value typed in miles per hour must be stored in km/h.
 */
package com.sybedor.miravik.activities.live

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sybedor.miravik.R
import com.sybedor.miravik.vehicle.VehicleManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.startedApp

/** Choosing the Live tab's data sources and configuring one of them. */
@RunWith(AndroidJUnit4::class)
class LivePidSettingsTest {

    /**
     * Returns the view and all its descendants depth-first, parent before children, so views can
     * be searched by id, tag or type whatever their nesting.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test
    fun searchingAndTickingAPidSelectsItForTheDashboard() {
        val app = startedApp()
        // what LiveFragment's "set selections" item starts
        val request = Intent("com.sybedor.miravik.REQUEST_PIDS").putExtra("ST", 1).setPackage(app.packageName)
        ActivityScenario.launchActivityForResult<PidSources>(request).use { scenario ->
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { activity ->
                activity.findViewById<EditText>(R.id.live_searchbox).setText("vehicle speed")
                shadowOf(Looper.getMainLooper()).idle()
                val list = activity.findViewById<ExpandableListView>(R.id.bd_pidgroupsVIEW)
                // A manual measure and layout at a fixed size makes the list create its row views,
                // which the search for the tick below needs.
                list.measure(0, 0); list.layout(0, 0, 1080, 1800)
                // The "vehicle speed" search must narrow the list to a single group.
                assertEquals(1, list.expandableListAdapter.groupCount)
                // single fails when no view, or more than one, has this id and tag, so the tag is
                // what picks out the one PID's tick.
                val tick = views(list).single { it.id == R.id.pid_action_group && it.tag == "BDPID010D" }
                tick.performClick()
                assertTrue(VehicleManager.getOrCreateInstance().getPidById("BDPID010D").isSelected)
                // Finishing the activity plays the part of Back, and the result is read after the
                // block returns.
                activity.finish() // Back on a screen above MainActivity
            }
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        }
    }

    @Test
    fun imperialUnitsAndACustomMaximumAreKeptInTheVehiclesUnits() {
        startedApp()
        // The extra names the PID the detail screen shows, and the same id is looked up again
        // below to read its state.
        val intent = Intent(androidx.test.core.app.ApplicationProvider.getApplicationContext(), DataDetailActivity::class.java)
            .putExtra(DataDetailActivity.pidExtraKey, "BDPID010D")
        ActivityScenario.launch<DataDetailActivity>(intent).use { scenario ->
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { activity ->
                val pid = VehicleManager.getOrCreateInstance().getPidById("BDPID010D")
                activity.findViewById<RadioButton>(R.id.det_seg_imperial).performClick()
                shadowOf(Looper.getMainLooper()).idle()
                // Choosing imperial clears the PID's metric flag at once, without a separate save
                // step.
                assertFalse(pid.isMetricInUse)

                activity.findViewById<View>(R.id.det_tv_custom_max_value).performClick()
                shadowOf(Looper.getMainLooper()).idle()
                val dialog = ShadowDialog.getLatestDialog() as AlertDialog
                // The dialog must hold exactly one EditText, and single fails otherwise.
                views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText("100")
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                shadowOf(Looper.getMainLooper()).idle()
                // 100 mph × 1.60934 = 160.934 km/h, which is within 0.01 of 160.93, so the typed
                // imperial value is converted before it is stored.
                assertEquals(160.93, pid.customMaxValue, 0.01) // 100 mph, kept in km/h
            }
        }
    }
}
