/*
 * Connects a sensor that reports older firmware, taps the Freeze Frame tile and waits for the
 * screen's upgrade dialog. The wait ends only when the dialog itself is showing, not just when the
 * fragment exists. The test then compares the dialog's message view with the
 * freeze_frame_needs_upgrade string.
 */
package com.sybedor.miravik.activities.scan

import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sybedor.miravik.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import sensor.VehicleProfile
import testing.idleUntil

/** A sensor on firmware older than the scan needs (2.05 against 2.06) gets the update prompt. */
@RunWith(AndroidJUnit4::class)
class FirmwarePromptTest : EmissionsJobTest() {

    @Test
    fun freezeFrameOnOldFirmwareShowsTheUpdatePrompt() {
        server.start()
        val car = VehicleProfile("1FTFW1ET9DFC10312", 6).firmware("MiraVik v2.05")
        car.obdModule("ECM", "7E0", "7E8")
        val scanTool = ScanTool(car)
        tools += scanTool

        val activity = Robolectric.buildActivity(FreezeFrameActivity::class.java, scanTool.tap(R.id.freeze_frame_tile)).setup().get()
        var prompt: DialogFragment? = null
        idleUntil("the update prompt") {
            prompt = activity.supportFragmentManager.findFragmentByTag("FF_need_upgrade") as DialogFragment?
            prompt?.dialog?.isShowing == true
        }
        // android.R.id.message is the message view of the framework alert dialog, so this reads
        // the text the user sees.
        assertEquals(activity.getString(R.string.freeze_frame_needs_upgrade),
            prompt!!.dialog!!.findViewById<TextView>(android.R.id.message).text.toString())
    }
}
