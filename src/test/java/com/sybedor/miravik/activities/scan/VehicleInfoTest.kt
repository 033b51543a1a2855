package com.sybedor.miravik.activities.scan

import testing.startedApp
import android.content.Intent
import android.view.View
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.Gson
import com.sybedor.miravik.R
import com.sybedor.miravik.vehicle.edmunds.EdmundsInfoItem
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import com.sybedor.miravik.vehicle.VehicleManager
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.idleUntil

/**
 * Scan tab "Vehicle Info" (G1) for the connected VIN whose decoded configuration was stored by an
 * earlier visit: the info panel shows, and Recalls asks the vehicle-info host (no server answers here),
 * whose failure the screen reports.
 */
@RunWith(AndroidJUnit4::class)
class VehicleInfoTest {

    @Test
    fun recallsOfAStoredVehicleAskTheHostAndReportItsFailure() {
        val vin = "1FTFW1ET9DFC10312"
        val app = startedApp()
        VehicleManager.getOrCreateInstance().applyVinString(vin) // as the vehicle set-up applies the VIN it read
        val stored = EdmundsInfoItem()
        stored.setSection(EdmundsInfoItem.Section.CONFIG, mapOf("CONFIG" to mapOf(
            "Model Year" to "2013", "Make" to "Ford", "Model" to "F-150", "Engine Type" to "3.5L V6", "Series" to "N/A")))
        File(app.filesDir, "$vin.gsonveheport").writeText(Gson().toJson(stored))

        // ScanFragment.onConfirmAction(vehicle_info_tile) starts it with a plain intent
        val info = Robolectric.buildActivity(VehicleInfoActivity::class.java, Intent(app, VehicleInfoActivity::class.java)).setup().get()
        val panel = info.findViewById<View>(R.id.vehicle_selection_panel)
        idleUntil("the stored vehicle info") { panel.visibility == View.VISIBLE }

        info.findViewById<View>(R.id.recall_button).performClick()
        idleUntil("the download failure notice") { info.supportFragmentManager.findFragmentByTag("error_downloading") != null }
        val notice = info.supportFragmentManager.findFragmentByTag("error_downloading")!!
        // the host resolves but no server answers: DownloadTask's message is shown as it is
        assertTrue(notice.requireArguments().getString("message")!!.startsWith("The server returned an error"))
    }
}
