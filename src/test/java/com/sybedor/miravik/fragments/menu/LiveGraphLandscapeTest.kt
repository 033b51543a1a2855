/*
 * Checks that, after the activity is recreated in landscape, the Live tab shows a MultiGraphView
 * with one chart series per graphable selected PID, and that each series keeps gaining points.
 * Three PIDs are selected, but the 0x1C text PID must produce no series. The test waits for logged
 * values from the two numeric PIDs before turning the phone, then compares each series' data size
 * with a snapshot taken after the turn.
 */
package com.sybedor.miravik.fragments.menu

import android.view.View
import android.view.ViewGroup
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.logging.LiveDataLogger
import com.rentavan.charts.ChartView
import com.sybedor.miravik.R
import com.sybedor.miravik.activities.scan.EmissionsJobTest
import com.sybedor.miravik.activities.scan.ScanTool
import com.sybedor.miravik.graphing.MultiGraphView
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import sensor.VehicleProfile
import testing.idleUntil

/** Turned to landscape, the Live tab graphs each selected graphable PID as a line that grows. */
@RunWith(AndroidJUnit4::class)
class LiveGraphLandscapeTest : EmissionsJobTest() {

    @Test
    fun landscapeShowsALineChartPerGraphablePidThatGetsPoints() {
        server.start()
        val rpm = AtomicInteger(800)
        // The 0x0C reply adds 10 to rpm on each request, so every poll brings a new engine speed
        // for the graph.
        val car = VehicleProfile("1FTFW1ET9DFC10312", 6)
            .pid(0x05, 0x7B)
            .pid(0x0C) { rpm.addAndGet(10).let { intArrayOf(it * 4 shr 8, it * 4 and 0xFF) } }
            .pid(0x1C, 0x01) // OBD standard: text only, no graph
        car.obdModule("ECM", "7E0", "7E8")
        val scanTool = ScanTool(car)
        tools += scanTool
        val selected = setOf("BDPID0105", "BDPID010C", "BDPID011C")
        scanTool.showLive(selected)
        // the user watches the dashboard fill, then turns the phone
        idleUntil("the first values") { listOf("BDPID0105", "BDPID010C").all { LiveDataLogger.getInstance().getPoints(it).isNotEmpty() } }

        // Adding the "+land" qualifier and then recreating the activity makes it load its
        // landscape resources.
        RuntimeEnvironment.setQualifiers("+land")
        scanTool.scenario.recreate()
        scanTool.scenario.onActivity { main ->
            val live = main.supportFragmentManager.fragments.filterIsInstance<LiveFragment>().single()
            // Only direct children of the fragment view are searched, and exactly one
            // MultiGraphView must be among them.
            val graph = (live.view as ViewGroup).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }
                .filterIsInstance<MultiGraphView>().single()
            val chart = graph.findViewById<ChartView>(R.id.shinobiGraphLayout).shinobiChart
            assertEquals(View.VISIBLE, graph.visibility)
            // Only the two numeric PIDs give series; the 0x1C PID is selected but gets no line.
            assertEquals(setOf("Engine coolant temperature", "Engine speed"), chart.series.map { it.title }.toSet())
            // Snapshot of each series' point count right after the turn.
            val before = chart.series.map { it.dataAdapter.size() }
            // Every series must gain at least two points over its snapshot, e.g. from 5 to 7; a
            // series that gains only one fails.
            idleUntil("the graphs to grow", 60) { chart.series.map { it.dataAdapter.size() }.zip(before).all { (now, was) -> now >= was + 2 } }
        }
    }
}
