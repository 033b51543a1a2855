package com.sybedor.miravik.activities.scan

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sybedor.miravik.R
import com.sybedor.miravik.vehicle.VehicleManager
import com.sybedor.miravik.vehicle.VehicleSettings
import com.sybedor.miravik.vehicle.edmunds.EdmundsInfoItem
import com.sybedor.miravik.vehicle.edmunds.EdmundsListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sensor.VehicleProfile
import testing.idleUntil
import testing.startedApp

/**
 * Scan tab "Vehicle Info" for the connected VIN, which the vehicle-info host decodes: the decoded
 * vehicle and its recalls; and the automatic decode of the VIN the sensor reports, which shows the
 * North American features outside North America, while a VIN the host can't decode hides them again.
 */
@RunWith(AndroidJUnit4::class)
class VehicleInfoTest : EmissionsJobTest() {

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps [button] on the Vehicle Info screen and returns the rows of the section list it opens. */
    private fun sectionList(info: VehicleInfoActivity, button: Int, section: EdmundsInfoItem.Section): List<String> {
        info.findViewById<View>(button).performClick()
        var opened: Intent? = null
        idleUntil("the $section list") { opened = shadowOf(info).nextStartedActivity; opened != null }
        assertEquals(EdmundsListActivity::class.java.name, opened!!.component!!.className)
        assertEquals(section, opened!!.getSerializableExtra("CAT"))
        val list = Robolectric.buildActivity(EdmundsListActivity::class.java, opened).setup().get()
            .findViewById<ExpandableListView>(R.id.expandableListView_edmunds)
        layOut(list)
        return texts(list)
    }

    private fun ford() = VehicleProfile("1FTFW1ET9DFC10312", 6).also { it.obdModule("ECM", "7E0", "7E8") }

    @Test
    fun vehicleInfoTileShowsTheDecodedVehicleAndItsRecalls() {
        server.start()
        val scanTool = ScanTool(ford())
        tools += scanTool
        val opened = scanTool.tap(R.id.vehicle_info_tile)
        assertEquals(VehicleInfoActivity::class.java.name, opened.component!!.className)
        val info = Robolectric.buildActivity(VehicleInfoActivity::class.java, opened).setup().get()
        val panel = info.findViewById<View>(R.id.vehicle_selection_panel)
        idleUntil("the decoded vehicle") { panel.visibility == View.VISIBLE }

        val specs = sectionList(info, R.id.config_button, EdmundsInfoItem.Section.CONFIG)
        assertTrue(specs.toString(), specs.containsAll(listOf("Model Year", "2013", "Make", "Ford", "Country of Manufacture", "United States")))
        // the 2013 Ford's recalls, grouped by component
        assertEquals(listOf("AIR BAGS", "Recall #13V001000 (FO-2013-1)", "AIR BAGS:FRONTAL:DRIVER SIDE:INFLATOR MODULE",
            "FUEL SYSTEM, GASOLINE", "Recall #13V003000 (FO-2013-3)", "FUEL SYSTEM, GASOLINE:DELIVERY:FUEL PUMP"),
            sectionList(info, R.id.recall_button, EdmundsInfoItem.Section.RECALL))
    }

    @Test
    @Config(qualifiers = "en-rAU")
    fun outsideNorthAmericaTheDecodedVinOfTheSensorShowsNorthAmericanFeaturesAndOneTheHostCantDecodeHidesThem() {
        server.start()
        startedApp()
        idleUntil("the start's regional settings") { VehicleSettings.getInstance().isHideNorthAmericanFeatures }
        // a sensor before 2.40 reads the VIN as a PID, whose answer VehicleManager has decoded
        tools += ScanTool(ford().firmware("MiraVik v2.39"))
        idleUntil("the VIN decode") { !VehicleSettings.getInstance().isHideNorthAmericanFeatures }

        // a Hyundai, whose maker the host doesn't know, opened on the Vehicle Info screen
        VehicleManager.getOrCreateInstance().applyVinString("KMHCT4AE9DU123456")
        val info = Robolectric.buildActivity(VehicleInfoActivity::class.java, tools[0].tap(R.id.vehicle_info_tile)).setup().get()
        idleUntil("the failed decode") { VehicleSettings.getInstance().isHideNorthAmericanFeatures }
        assertEquals(View.GONE, info.findViewById<View>(R.id.vehicle_selection_panel).visibility)
    }
}
