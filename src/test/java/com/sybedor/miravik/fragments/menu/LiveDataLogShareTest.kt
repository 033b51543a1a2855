/*
 * Checks the Live tab's share action from start to finish. The car's engine speed rises by one on
 * each request, and the test waits until both selected PIDs have more than three points in
 * LiveDataLogger. It then clicks the share menu item and confirms the dialog. The test reads the
 * CSV behind the shared URI and checks its title, header and cell values. It also checks that
 * logging goes on, that the same CSV is saved as a "livedata" report for the signed-in user, and
 * that the malformed odometer file was moved aside with a ".bad" suffix.
 */
package com.sybedor.miravik.fragments.menu

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.logging.LiveDataLogger
import com.sybedor.miravik.R
import com.sybedor.miravik.activities.scan.EmissionsJobTest
import com.sybedor.miravik.activities.scan.ScanTool
import com.sybedor.miravik.activities.scan.awaitShare
import com.sybedor.miravik.activities.scan.savedReports
import com.sybedor.miravik.activities.scan.signedInUser
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sensor.VehicleProfile
import testing.idleUntil

/** The Live tab's share stops the data log, shares it as CSV and saves it as a live-data report. */
@RunWith(AndroidJUnit4::class)
class LiveDataLogShareTest : EmissionsJobTest() {

    @Test
    fun shareStopsTheLogSharesItsCsvAndSavesTheReport() {
        server.start()
        // an odometer store left half-written: the log's save keeps its readings aside
        val odometers = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "odo_ld_store.json")
        // The JSON is cut off before its closing braces, so it cannot parse. The end of the test
        // expects this exact text in the ".bad" copy.
        val halfWritten = "{\"entries\":{\"1FTFW1ET9DFC10312\":{\"1700000000000\":81234.0"
        odometers.writeText(halfWritten)
        val rpm = AtomicInteger(700)
        // incrementAndGet runs on each request, so logged speeds start at 701 and only rise. That
        // is why the later range check runs from 700 to the final rpm value.
        val car = VehicleProfile("1FTFW1ET9DFC10312", 6)
            .pid(0x05, 0x7B) // 83 °C, 181 °F
            .pid(0x0C) { rpm.incrementAndGet().let { intArrayOf(it * 4 shr 8, it * 4 and 0xFF) } }
        car.obdModule("ECM", "7E0", "7E8")
        val scanTool = ScanTool(car)
        tools += scanTool
        // The report is saved under this user's uid, which savedReports reads back at the end.
        val uid = signedInUser()
        val selected = setOf("BDPID0105", "BDPID010C")
        scanTool.showLive(selected)
        scanTool.scenario.onActivity { main ->
            idleUntil("a few logged values") { selected.all { LiveDataLogger.getInstance().getPoints(it).size > 3 } }

            // Drains every started-activity intent recorded so far, so none left over can be
            // mistaken for the share that follows.
            while (shadowOf(main).nextStartedActivity != null) continue
            // The share menu item opens a dialog, and the next line presses its positive button.
            shadowOf(main).clickMenuItem(R.id.live_share_button)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            val share = awaitShare(main)
            assertEquals("My MiraVik Data Logs", share.getStringExtra(Intent.EXTRA_SUBJECT))
            val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            // Everything before the "BDDataLog" file name must be the "/external_cache/" root. The
            // next line relies on that, opening the file by its last path segment under
            // externalCacheDir.
            assertEquals("/external_cache/", uri.path!!.substringBefore("BDDataLog"))
            val csv = File(main.externalCacheDir, uri.lastPathSegment!!).readText()
            val rows = csv.lines()
            // Row 0 is the title and row 2 the header. The header's first column is dropped before
            // the PID columns are compared as a set, so column order is not fixed.
            assertEquals("MiraVik Data Log", rows[0])
            val columns = rows[2].split(",")
            assertEquals(setOf("Engine speed (rpm)", "Engine coolant temperature (°F)"), columns.drop(1).toSet())
            // Rows from index 3 are data. Empty lines, such as the one lines() yields after a
            // trailing newline, are skipped.
            val logged = rows.drop(3).filter { it.isNotEmpty() }.map { it.split(",") }
            // rows before a PID's first sample or after its last leave its cell empty
            fun column(name: String) = logged.mapNotNull { it.getOrNull(columns.indexOf(name)) }.filter { it.isNotEmpty() }
            // Each check needs more than two non-empty cells, so a column with one or two values
            // fails.
            assertTrue(column("Engine coolant temperature (°F)").let { it.size > 2 && it.all { v -> v == "181" } })
            assertTrue(column("Engine speed (rpm)").let { it.size > 2 && it.all { v -> v.toDouble() in 700.0..rpm.get().toDouble() } })
            assertTrue(LiveDataLogger.getInstance().isLogging) // a new log after sharing

            idleUntil("the live-data report") { savedReports("livedata", uid).isNotEmpty() }
            // The saved report's value must equal the shared CSV character for character.
            assertEquals(csv, savedReports("livedata", uid).single().child("value").value)
            assertEquals(halfWritten, File(odometers.path + ".bad").readText())
        }
    }
}
