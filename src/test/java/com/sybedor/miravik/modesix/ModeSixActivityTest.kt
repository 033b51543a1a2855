/*
 * Runs the Mode 6 scan end to end. A car with two Mode 6 test records is set up, and the Mode 6
 * tile is tapped through ScanTool. The started intent is built into a ModeSixActivity, and its
 * result list is read once the scan spinner is gone. The test expects one pass and one fail, then
 * saves through the menu. It checks the share's subject and PDF text, and that exactly one
 * "modesix" report is stored for the signed-in user.
 */
package com.sybedor.miravik.modesix

import com.sybedor.miravik.activities.scan.EmissionsJobTest
import android.content.Intent
import android.widget.ListView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sybedor.miravik.R
import com.sybedor.miravik.activities.scan.Mode6TestResult
import com.sybedor.miravik.dialog.SpinnerModal
import com.sybedor.miravik.activities.scan.awaitShare
import com.sybedor.miravik.activities.scan.pdfText
import com.sybedor.miravik.activities.scan.savedReports
import com.sybedor.miravik.activities.scan.signedInUser
import com.sybedor.miravik.activities.scan.ScanTool
import com.sybedor.miravik.activities.scan.wifiOn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import sensor.VehicleProfile
import testing.idleUntil

/** The Mode 6 tile scans the on-board monitor test results and shares them as a PDF. */
@RunWith(AndroidJUnit4::class)
class ModeSixActivityTest : EmissionsJobTest() {

    @Test
    fun modeSixTileListsTheTestResultsAndSharesThePdf() {
        server.start()
        // Each mode06 call adds one test record to the profile, so the list should hold two
        // results.
        val car = VehicleProfile("1FTFW1ET9DFC10312", 6)
            .mode06(0x01, 0x01, 0x0A, 0x0100, 0x0050, 0x0200) // O2 sensor test within its limits
            .mode06(0x21, 0x80, 0x0A, 0x0300, 0x0000, 0x0200) // catalyst test above its maximum
        car.obdModule("ECM", "7E0", "7E8")
        val scanTool = ScanTool(car)
        tools += scanTool
        val uid = signedInUser()
        wifiOn()

        // The tile's click only records an intent, which is checked and then built and set up as a
        // real activity.
        val opened = scanTool.tap(R.id.mode_6_tile)
        assertEquals(ModeSixActivity::class.java.name, opened.component!!.className)
        val activity = Robolectric.buildActivity(ModeSixActivity::class.java, opened).setup().get()
        val list = activity.findViewById<ListView>(R.id.result_list)
        // The list must have at least one row and the spinner fragment must be gone, so the
        // results are read after the scan ends, not part way through.
        idleUntil("the Mode 6 scan") {
            (list.adapter?.count ?: 0) >= 1 && activity.supportFragmentManager.findFragmentByTag(SpinnerModal.SPINNER_TAG) == null
        }
        // Each adapter item is cast to Mode6TestResult; any other item type makes the cast throw.
        val results = (0 until list.adapter.count).map { list.adapter.getItem(it) as Mode6TestResult }
        assertEquals(listOf(Mode6TestResult.Mode6Status.MODE6_STATUS_PASS, Mode6TestResult.Mode6Status.MODE6_STATUS_FAIL),
            results.sortedBy { it.formattedMID }.map { it.status })

        // The save menu item both shares the report and stores it.
        shadowOf(activity).clickMenuItem(R.id.save)
        val share = awaitShare(activity)
        assertEquals("My MiraVik Mode 6 Report", share.getStringExtra(Intent.EXTRA_SUBJECT))
        val pdf = pdfText(share)
        assertTrue(pdf.contains("(mode_six_new_labels)"))
        val saved = savedReports("modesix", uid)
        // Exactly one saved report: a second copy or none would fail.
        assertEquals(1, saved.size)
    }
}
