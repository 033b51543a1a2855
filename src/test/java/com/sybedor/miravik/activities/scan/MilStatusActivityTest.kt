/*
 * Runs the MIL Status tile against a simulated engine ECU that has a stored code and five counter
 * PIDs. It waits for the lamp and the counters to show, then shares the report. The wait covers
 * the lamp, the run time and the distance since clear together; the two minute counters are
 * checked after it. The PDF text and the report saved under mil for the signed-in user are checked
 * last.
 */
package com.sybedor.miravik.activities.scan

import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sybedor.miravik.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import sensor.VehicleProfile
import testing.idleUntil

/** The MIL Status tile reads the check-engine light and its counters, and shares them as a PDF. */
@RunWith(AndroidJUnit4::class)
class MilStatusActivityTest : EmissionsJobTest() {

    @Test
    fun milTileShowsTheLitLampWithItsCountersAndSharesThePdf() {
        server.start()
        // Each value is two bytes, high byte first: 0x0E8D = 3725 s = 1 h 2 min 5 s, 0x0100 = 256
        // km = 159 mi, 0x05DC = 1500 min = 1 day 1 h 0 min, and 0x003C = 60 min.
        val car = VehicleProfile("1FTFW1ET9DFC10312", 6)
            .pid(0x1F, 0x0E, 0x8D) // 3725 s since engine start
            .pid(0x21, 0x00, 0x0C) // 12 km with the MIL on
            .pid(0x31, 0x01, 0x00) // 256 km since codes cleared
            .pid(0x4D, 0x05, 0xDC) // 1500 min with the MIL on
            .pid(0x4E, 0x00, 0x3C) // 60 min since codes cleared
        car.obdModule("ECM", "7E0", "7E8").stored("P0420")
        val scanTool = ScanTool(car)
        tools += scanTool
        val uid = signedInUser()
        wifiOn()

        val opened = scanTool.tap(R.id.mil_status_tile)
        assertEquals(MilStatusActivity::class.java.name, opened.component!!.className)
        val activity = Robolectric.buildActivity(MilStatusActivity::class.java, opened).setup().get()
        val lamp = activity.findViewById<TextView>(R.id.mil_status)
        val runTime = activity.findViewById<TextView>(R.id.run_time)
        val timeMilOn = activity.findViewById<TextView>(R.id.time_mil_on)
        val sinceClear = activity.findViewById<TextView>(R.id.distance_since_clear)
        idleUntil("a full MIL cycle") {
            lamp.text.contains("ON") && runTime.text.toString() == "1 h 2 min 5 s" && sinceClear.text.toString() == "159 mi (256 km)"
        }
        assertEquals("1 days 1 h 0 min", timeMilOn.text.toString())
        assertEquals("0 days 1 h 0 min", activity.findViewById<TextView>(R.id.time_since_clear).text.toString())

        shadowOf(activity).clickMenuItem(R.id.mil_share)
        val share = awaitShare(activity)
        assertEquals("My MiraVik MIL Status Report", share.getStringExtra(android.content.Intent.EXTRA_SUBJECT))
        val pdf = pdfText(share)
        assertTrue(pdf.contains("milstatus: ON"))
        val saved = savedReports("mil", uid)
        assertEquals(1, saved.size)
    }
}
