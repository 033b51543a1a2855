/*
 * Opens the Services screen for a VIN applied to VehicleManager and follows the report the test
 * server returns for it. The first row's click must start ServiceDetailActivity for a result with
 * the OIL report type, and the last row's with TRANS. The detail screen is then built from the oil
 * intent and checked for its description and first option. The server is stopped after each test
 * whatever the outcome.
 */
package com.sybedor.miravik.activities.scan

import testing.startedApp
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sybedor.miravik.R
import com.sybedor.miravik.services.ServiceReport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import com.sybedor.miravik.vehicle.VehicleManager
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.ServerStandIn
import testing.idleUntil

/** Scan tab "Services": the service report held for the connected VIN, its options, the steps of one. */
@RunWith(AndroidJUnit4::class)
class ServiceProceduresTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server.
     */
    private val server = ServerStandIn()

    @After
    fun stopServer() {
        server.stop()
    }

    @Test
    fun servicesTileShowsTheOilResetStepsForTheConnectedVehicle() {
        val vin = "1FTFW1ET9DFC10312"
        val app = startedApp()
        // The VIN must be set before ServiceActivity is built, since the screen asks for the
        // report of the vehicle it finds there.
        VehicleManager.getOrCreateInstance().applyVinString(vin) // as the vehicle set-up applies the VIN it read
        server.start()
        // ScanFragment.onConfirmAction(services_tile) starts it with a plain intent
        val services = Robolectric.buildActivity(ServiceActivity::class.java, Intent(app, ServiceActivity::class.java)).setup().get()
        val list = services.findViewById<RecyclerView>(R.id.singleColListView)
        // The list is shown and given an adapter only after the report arrives.
        idleUntil("the service report") { list.visibility == View.VISIBLE && list.adapter != null }
        // RecyclerView creates child views only during layout, so getChildAt needs this first.
        layOut(list)
        list.getChildAt(0).performClick()   // the oil row

        // Rows start their detail for a result, so they show up in the for-result queue, not in
        // nextStartedActivity.
        val started = shadowOf(services).nextStartedActivityForResult
        assertEquals(ServiceDetailActivity::class.java.name, started.intent.component!!.className)
        assertEquals(ServiceReport.ReportType.OIL, started.intent.getSerializableExtra("SELECTED_REPORT_OPTION"))
        // itemCount - 1 picks the last row, whatever number of rows the report has.
        list.getChildAt(list.adapter!!.itemCount - 1).performClick()   // the last row, the transmission one the report has
        assertEquals(ServiceReport.ReportType.TRANS,
            shadowOf(services).nextStartedActivityForResult.intent.getSerializableExtra("SELECTED_REPORT_OPTION"))
        // The detail screen is built from the first (oil) intent kept above, not the later
        // transmission one.
        val detail = Robolectric.buildActivity(ServiceDetailActivity::class.java, started.intent).setup().get()
        assertEquals("Oil life reset for the 2013 Ford.", detail.findViewById<TextView>(R.id.description).text.toString())
        val options = detail.findViewById<RecyclerView>(R.id.detail_options_recycler_view)
        layOut(options)
        val option = options.getChildAt(0)
        assertEquals("Ignition on, engine off", option.findViewById<TextView>(R.id.title).text.toString())
    }
}
