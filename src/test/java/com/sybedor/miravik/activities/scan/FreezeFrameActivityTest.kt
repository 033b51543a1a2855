package com.sybedor.miravik.activities.scan

import android.content.Intent
import android.widget.ListView
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.report.items.RepairReportItem
import com.sybedor.miravik.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import sensor.VehicleProfile
import testing.idleUntil

/** The Freeze Frame tile reads the stored frame of the code that lit the lamp and shares it. */
@RunWith(AndroidJUnit4::class)
class FreezeFrameActivityTest : EmissionsJobTest() {

    @Test
    fun freezeFrameTileListsTheFrameOfTheCodeAndSharesThePdf() {
        server.start()
        // The values follow the usual OBD formulas: coolant 0x7B is 123 - 40 = 83 °C, shown as 181
        // °F; engine speed 0x1AF8 is 6904 / 4 = 1726 rpm; vehicle speed 0x37 is 55 km/h, about 34
        // MPH.
        val car = VehicleProfile("1FTFW1ET9DFC10312", 6)
            .pid(0x05, 0x7B) // 83 °C coolant
            .pid(0x0C, 0x1A, 0xF8) // 1726 rpm
            .pid(0x0D, 0x37) // 55 km/h
            .freezeFrame("P0420")
        car.obdModule("ECM", "7E0", "7E8").stored("P0420")
        val scanTool = ScanTool(car)
        tools += scanTool
        val uid = signedInUser()
        wifiOn()

        val opened = scanTool.tap(R.id.freeze_frame_tile)
        assertEquals(FreezeFrameActivity::class.java.name, opened.component!!.className)
        val activity = Robolectric.buildActivity(FreezeFrameActivity::class.java, opened).setup().get()
        val list = activity.findViewById<ListView>(R.id.codes_diagnostic_list)
        fun rows() = (0 until (list.adapter?.count ?: 0)).map { list.adapter.getItem(it) }
            .filterIsInstance<RepairReportItem>().map { it.title + " " + it.description + " = " + it.comments }
        idleUntil("the freeze frame") { rows().size > 2 }
        assertEquals(listOf("02 Freeze frame trouble code = P0420", "05 Engine coolant temperature = 83 °C, 181 °F",
            "0C Engine speed = 1726 rpm", "0D Vehicle speed = 55 km/h, 34 MPH"), rows())

        shadowOf(activity).clickMenuItem(R.id.action_share_report)
        val share = awaitShare(activity)
        assertEquals("My MiraVik Freeze Frame Report", share.getStringExtra(Intent.EXTRA_SUBJECT))
        val pdf = pdfText(share)
        // ffdata[2] is the third frame entry, after the trouble code and the coolant temperature,
        // so 1726 here is the engine speed.
        assertTrue(pdf.contains("(ffdata[2].value: 1726)"))
        val saved = savedReports("freezeframe", uid)
        assertEquals(1, saved.size)
    }
}
