/*
 * Checks the disconnect gesture on the toolbar's connection icon while live data is being logged.
 * Only engine speed is selected, both in the saved settings and on each PID object, and the Live
 * tab is opened so that logging starts. Four down-up pairs leave the link alive. ScanTool.close
 * then sends seven presses and an eighth inside dropLink, after which logging and the link must
 * both be off.
 */
package com.sybedor.miravik.activities.scan

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.logging.LiveDataLogger
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sybedor.miravik.R
import com.sybedor.miravik.vehicle.BDPid
import com.sybedor.miravik.vehicle.VehicleManager
import com.sybedor.miravik.vehicle.VehicleSettings
import connection.ConnectionManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import sensor.VehicleProfile
import testing.idleUntil

/** Eight taps on the toolbar's connection icon stop live logging and drop the sensor link. */
@RunWith(AndroidJUnit4::class)
class DisconnectTapsTest : EmissionsJobTest() {

    @Test
    fun eightTapsOnTheConnectionIconStopLiveLoggingAndDropTheLink() {
        server.start()
        val car = VehicleProfile("1FTFW1ET9DFC10312", 6).pid(0x0C, 0x1A, 0xF8) // 1726 rpm
        car.obdModule("ECM", "7E0", "7E8")
        val scanTool = ScanTool(car)
        VehicleSettings.getInstance().setSelectedPids(hashSetOf("BDPID010C"))
        for (pid in VehicleManager.getOrCreateInstance().allPids) (pid as BDPid).isSelected = pid.id == "BDPID010C"
        // Item 1 of the bottom navigation is the Live tab, the same step ScanTool.showLive takes.
        scanTool.scenario.onActivity { main ->
            val navigation = main.findViewById<BottomNavigationView>(R.id.navigationView)
            navigation.selectedItemId = navigation.menu.getItem(1).itemId
        }
        idleUntil("live logging") { LiveDataLogger.getInstance().isLogging }
        scanTool.scenario.onActivity { main ->
            val icon = main.findViewById<View>(R.id.btnConnection)
            repeat(4) { // a tap is a touch down and up
                icon.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
                icon.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 0f, 0f, 0))
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ConnectionManager.getInstance().isConnectionAlive) // four taps are not eight

        // This scan tool is never added to tools, so this close is the only one and the After hook
        // does not close it a second time.
        scanTool.close() // its taps reach eight at the fourth

        assertFalse(LiveDataLogger.getInstance().isLogging)
        assertFalse(ConnectionManager.getInstance().isConnectionAlive)
    }
}
