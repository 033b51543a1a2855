/*
 * Drives the Clear Codes tile against a simulated engine ECU that holds one stored and one pending
 * code. The tile's intent must carry the clear flag, and the trouble codes screen is built from
 * that intent. The engine option is chosen in its clear dialog. The test then waits for the ECU's
 * stored codes to empty and for the spinner to go, and checks that pending codes and the listed
 * groups are empty too.
 */
package com.sybedor.miravik.activities.scan

import android.os.Looper
import android.widget.Button
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sybedor.miravik.R
import com.sybedor.miravik.dialog.SpinnerModal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import sensor.VehicleProfile
import testing.idleUntil

/** The Clear Codes tile clears the engine's codes, and the MIL re-check finds the lamp off. */
@RunWith(AndroidJUnit4::class)
class ClearCodesJobTest : EmissionsJobTest() {

    @Test
    fun clearCodesTileClearsTheEngineCodes() {
        server.start()
        val car = VehicleProfile("1FTFW1ET9DFC10312", 6)
        val ecm = car.obdModule("ECM", "7E0", "7E8").stored("P0420").pending("P0171")
        val scanTool = ScanTool(car)
        tools += scanTool

        val opened = scanTool.tap(R.id.scan_clear_codes_layout)
        assertTrue(opened.getBooleanExtra("CLEAR_MODE", false))
        val activity = Robolectric.buildActivity(TroubleCodesActivity::class.java, opened).setup().get()
        idleUntil("the clear choice") { dialogOf(activity, "CLEAR_CODES")?.isShowing == true }
        dialogOf(activity, "CLEAR_CODES")!!.findViewById<Button>(R.id.optButton1)!!.performClick() // engine codes
        idleUntil("the clear", 60) { ecm.storedCodes().isEmpty() }
        shadowOf(Looper.getMainLooper()).idle() // the spinner the clear put up shows until the MIL re-check ends
        idleUntil("the MIL re-check") { dialogOf(activity, SpinnerModal.SPINNER_TAG) == null }
        assertEquals(listOf<String>(), ecm.pendingCodes())
        // codeGroups drops groups that have no codes, so an empty list means no module on the
        // screen still lists a code.
        assertEquals(listOf<String>(), codeGroups(activity))
    }
}
