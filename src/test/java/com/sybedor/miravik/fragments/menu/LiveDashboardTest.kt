/*
 * Checks that the Live tab's widgets show decoded PID values and follow them as they change. The
 * test uses the server and tools list inherited from EmissionsJobTest and builds a VehicleProfile
 * with a fixed coolant reading and an engine speed read from an AtomicInteger. It hands that
 * profile to a ScanTool, which opens the Live tab with two PIDs selected. It then finds the
 * LiveFragment's BDWidgetRecycler and reads every TextView in it through texts, so it can wait for
 * the expected strings.
 */
package com.sybedor.miravik.fragments.menu

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sybedor.miravik.R
import com.sybedor.miravik.activities.scan.EmissionsJobTest
import com.sybedor.miravik.activities.scan.ScanTool
import com.sybedor.miravik.recycler.BDWidgetRecycler
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import sensor.VehicleProfile
import testing.idleUntil

/** With the sensor connected, the Live tab's widgets show the selected PIDs' values as the car changes them. */
@RunWith(AndroidJUnit4::class)
class LiveDashboardTest : EmissionsJobTest() {

    /**
     * Walks the view tree depth first and collects the text of every TextView. ViewGroups
     * contribute only their children's texts, and other leaf views contribute nothing.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    @Test
    fun liveTabShowsTheSelectedPidsValuesAsTheCarChangesThem() {
        server.start()
        val rpm = AtomicInteger(1726)
        // The 0x0C reply is built on each request from rpm as the two OBD bytes of rpm × 4, so
        // changing rpm changes what the car answers. For example, 1726 × 4 = 6904 gives 6904 shr 8
        // = 26 and 6904 and 0xFF = 248, and (26 × 256 + 248) / 4 = 1726.
        val car = VehicleProfile("1FTFW1ET9DFC10312", 6)
            .pid(0x05, 0x7B) // 83 °C coolant, 181 °F in the US units the phone uses
            .pid(0x0C) { intArrayOf(rpm.get() * 4 shr 8, rpm.get() * 4 and 0xFF) }
        car.obdModule("ECM", "7E0", "7E8")
        val scanTool = ScanTool(car)
        // The ScanTool is added to the base class's tools list.
        tools += scanTool
        scanTool.showLive(setOf("BDPID0105", "BDPID010C"))
        scanTool.scenario.onActivity { main ->
            shadowOf(Looper.getMainLooper()).idle()
            val live = main.supportFragmentManager.fragments.filterIsInstance<LiveFragment>().single()
            val recycler = (live.view as ViewGroup).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }
                .filterIsInstance<BDWidgetRecycler>().single()
            fun shown() = texts(recycler)
            // containsAll ignores order and position. It only needs the value and its unit to
            // appear as separate TextView texts somewhere in the recycler.
            idleUntil("the live values") { shown().containsAll(listOf("1726", "rpm", "181", "°F")) }
            // 2400 × 4 = 9600 is sent as bytes 37 and 128. The next poll then has to show "2400".
            rpm.set(2400)
            idleUntil("the new engine speed") { shown().contains("2400") }
        }
    }
}
