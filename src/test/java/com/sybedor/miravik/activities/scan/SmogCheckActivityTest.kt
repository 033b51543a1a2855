/*
 * Runs the Smog Check tile against a profile where every monitor is complete except the catalyst,
 * with one stored and one pending code. The scan is started from the menu, the rows are read
 * through the list adapter, and the share sends a PDF and saves one report. That report is then
 * read back through the smog report repository and compared with the saved database values, and a
 * fresh screen from the same intent must show the unscanned state.
 */
package com.sybedor.miravik.activities.scan

import android.content.Intent
import android.widget.ListView
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.miravik.reports.AppContainer
import com.sybedor.miravik.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import sensor.VehicleProfile
import testing.awaitOnMainLooper
import testing.idleUntil

/** The Smog Check tile reads readiness, the lamp and the code counts, and shares the result. */
@RunWith(AndroidJUnit4::class)
class SmogCheckActivityTest : EmissionsJobTest() {

    @Test
    fun smogCheckTileScansReadinessAndSharesThePdf() {
        server.start()
        // The catalyst monitor is the only incomplete one, which is what makes the result
        // "Failed"; the heated catalyst is not set, so it reads "Not Supported".
        val car = VehicleProfile("1FTFW1ET9DFC10312", 6)
            .monitor(VehicleProfile.Monitor.MISFIRE, true)
            .monitor(VehicleProfile.Monitor.FUEL_SYSTEM, true)
            .monitor(VehicleProfile.Monitor.COMPONENTS, true)
            .monitor(VehicleProfile.Monitor.CATALYST, false)
            .monitor(VehicleProfile.Monitor.EVAP, true)
            .monitor(VehicleProfile.Monitor.O2_SENSOR, true)
        car.obdModule("ECM", "7E0", "7E8").stored("P0420").pending("P0171")
        val scanTool = ScanTool(car)
        tools += scanTool
        val uid = signedInUser()
        wifiOn()

        // The tile's intent must name SmogCheckActivity before it is used to build the screen.
        val opened = scanTool.tap(R.id.smog_check_tile)
        assertEquals(SmogCheckActivity::class.java.name, opened.component!!.className)
        val activity = Robolectric.buildActivity(SmogCheckActivity::class.java, opened).setup().get()
        // A missing adapter counts as zero rows; each row is the item's first two data values
        // joined by " / ", so a row with an empty second value ends in " / ".
        fun rows(screen: SmogCheckActivity = activity) = screen.findViewById<ListView>(R.id.smog_check_list).adapter.let { list ->
            (0 until (list?.count ?: 0)).map { list.getItem(it) as com.sybedor.miravik.items.generic.GenericItem }
                .map { it.getData(0).toString() + " / " + it.getData(1) } }
        // The readiness scan starts only from this menu item.
        shadowOf(activity).clickMenuItem(R.id.action_new_command)
        // Waits for a row holding "1 " and "onfirmed", which matches the confirmed-codes count
        // once the scan has filled it.
        idleUntil("the readiness scan") { rows().any { it.contains("1 ") && it.contains("onfirmed") } }
        val shown = rows()
        // The status row is always first in the list.
        assertEquals("Smog Check Status Failed / Failed", shown[0])
        assertTrue(shown.containsAll(listOf("Check engine light is on / ", "1 Confirmed Codes / ", "1 Pending Codes / ",
            "Catalyst / Incomplete", "Misfire Monitor / Complete", "Heated Catalyst / Not Supported")))

        // Sharing is what creates the PDF and the saved report checked below.
        shadowOf(activity).clickMenuItem(R.id.action_share)
        val share = awaitShare(activity)
        assertEquals("My MiraVik Smog Check Report", share.getStringExtra(Intent.EXTRA_SUBJECT))
        val pdf = pdfText(share)
        // The PDF text holds the result and the lamp state as labelled fields in parentheses.
        assertTrue(pdf.contains("(scanpassed: Failed)") && pdf.contains("(millightstatus: On)"))
        // The share saves exactly one smog report for the signed-in user.
        val saved = savedReports("smog", uid)
        assertEquals(1, saved.size)
        // read back, the report keeps the lamp, the pending-code icon and the result's image and text
        val repository = AppContainer.getSmogReportRepository()
        // fetchAll runs on the main looper and must finish before getAllReports holds the saved
        // report.
        awaitOnMainLooper { repository.fetchAll() }
        val back = repository.getAllReports().single()
        val data = saved.single().child("value").child("data")
        assertEquals("On", back.milLightStatus)
        // The three read-back fields must equal the raw values under value/data in the saved
        // entry.
        assertEquals(listOf("pendingicon", "scanpassedImage", "smogCheckString").map { data.child(it).value },
            listOf(back.pendingIcon, back.scanPassedImage, back.smogCheckString))

        // opened again, the screen holds no result until it scans
        val again = Robolectric.buildActivity(SmogCheckActivity::class.java, opened).setup().get()
        // A new screen from the same intent holds no result until it scans, even though a report
        // was saved.
        assertTrue(rows(again).contains("Check engine light not scanned / "))
    }
}
