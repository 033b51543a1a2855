package com.sybedor.miravik.activities.scan

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sybedor.core.vehicle.Manufacturer
import com.sybedor.miravik.R
import com.sybedor.miravik.battery.viewmodels.BatteryResetViewModel
import com.sybedor.miravik.dialog.BatteryRegistrationDialog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import app.battery.BatteryField
import battery.vag.Battery2A31Registration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import sensor.VehicleProfile
import testing.idleUntil

/** Battery registration from the Services tile's battery row, over the sensor to a VW's battery ECU. */
@RunWith(AndroidJUnit4::class)
abstract class BatteryRegistrationJob : EmissionsJobTest() {

    protected val vin = "WVWZZZAUZFW123456"

    /** A VW (sensor firmware that allows registration) with an engine ECU. */
    internal fun volkswagen() = VehicleProfile(vin, 6).firmware("MiraVik v2.60").also { it.obdModule("ECM", "7E0", "7E8") }

    /** Opens the Services tile's battery row, fills in a new battery and holds the register button. */
    internal fun registerNewBattery(car: VehicleProfile): ServiceDetailActivity {
        val scanTool = ScanTool(car)
        tools += scanTool
        server.start()
        val services = Robolectric.buildActivity(ServiceActivity::class.java, scanTool.tap(R.id.services_tile)).setup().get()
        val rows = services.findViewById<RecyclerView>(R.id.singleColListView)
        idleUntil("the service report") { rows.visibility == View.VISIBLE && rows.adapter != null }
        layOut(rows)
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.titleText).text.toString() == "Battery Registration" }.performClick()
        val detail = Robolectric.buildActivity(ServiceDetailActivity::class.java,
            shadowOf(services).nextStartedActivityForResult.intent).setup().get()

        // the form: capacity, manufacturer, part number, serial, technology
        val form = detail.findViewById<RecyclerView>(R.id.detail_recycler_view)
        layOut(form)
        fun row(i: Int) = form.getChildAt(i)
        fun choose(i: Int, label: String) = row(i).findViewById<Spinner>(R.id.inputSpinner).let { spinner ->
            spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == label })
        }
        row(0).findViewById<EditText>(R.id.inputBox).setText("70")
        choose(1, "TU3 - Exide")
        row(2).findViewById<EditText>(R.id.inputBox).setText("000915105DE")
        row(3).findViewById<EditText>(R.id.inputBox).setText("TU12345678")
        choose(4, "AGM")
        layOut(form)
        shadowOf(Looper.getMainLooper()).idle()

        detail.findViewById<Button>(R.id.battery_registration_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val confirm = detail.supportFragmentManager.findFragmentByTag(BatteryRegistrationDialog.BATTERY_REGISTRATION_ENTRY) as DialogFragment
        val hold = confirm.dialog!!.findViewById<Button>(R.id.holdButton)
        hold.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))   // held for the 5 s the bar takes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))   // the screen starts 2 s after the broadcast
        return detail
    }
}

/** A new battery is registered with the VW's battery ECU (one JVM per connected job). */
class BatteryRegistrationTest : BatteryRegistrationJob() {

    @Test
    fun batteryRowRegistersTheNewBatteryWithTheBatteryEcu() {
        val car = volkswagen()
        car.vagBattery(60, 9, "VA00000001")
        val detail = registerNewBattery(car)

        // after the adaptation the app asks for the ignition to be cycled
        idleUntil("the key flick notice", 60) { detail.supportFragmentManager.findFragmentByTag("KEY_FLICK_TAG") != null }
        ((detail.supportFragmentManager.findFragmentByTag("KEY_FLICK_TAG") as DialogFragment).dialog as AlertDialog)
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("the registration result") { detail.supportFragmentManager.findFragmentByTag("REGISTRATION_COMPLETE") != null }

        assertEquals(70, car.batteryCapacity)
        assertEquals(5, car.batteryManufacturer)   // TU3 - Exide in the VAG table
        assertEquals("TU12345678", car.batterySerial)
        assertEquals("Last registered: " + SimpleDateFormat("MMMM dd, yyyy").format(Date()),
            detail.findViewById<TextView>(R.id.battery_registration_date).text.toString())
    }

    @Test
    fun formNamesEveryFieldOutOfRule() {
        val form = BatteryResetViewModel.create(Manufacturer.VOLKSWAGEN)
        val values = listOf("39", "TU3 - Exide", "000915105", "TU1234567", "AGM")
        form.fields.forEachIndexed { i, field -> (field as BatteryField).value = values[i] }
        assertThrows(BatteryResetViewModel.BatteryResetViewModelException::class.java) { form.load() }
        assertEquals("Capacity (Ah), Part Number, Serial Number", form.invalidFields)
    }

    @Test
    fun aCapacityIsRegisteredUnderTheNextKeyOfThe2A31Table() {
        // 100 Ah lies between the 95 and 105 Ah keys
        assertEquals(105, Battery2A31Registration().apply { setCapacity(100) }.capacity)
    }
}

/** The error path: a VW whose battery ECU does not answer gets the failure notice. */
class BatteryRegistrationFailureTest : BatteryRegistrationJob() {

    @Test
    fun aCarWhoseBatteryEcuDoesNotAnswerShowsTheFailure() {
        val detail = registerNewBattery(volkswagen())
        idleUntil("the registration result", 60) { detail.supportFragmentManager.findFragmentByTag("REGISTRATION_FAILED") != null }
        assertEquals(null, detail.supportFragmentManager.findFragmentByTag("REGISTRATION_COMPLETE"))
    }
}
