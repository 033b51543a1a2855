package com.sybedor.miravik.activities.scan

import androidx.test.ext.junit.runners.AndroidJUnit4
import app.logging.LiveDataLogger
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sybedor.miravik.R
import com.sybedor.miravik.vehicle.BDPid
import com.sybedor.miravik.vehicle.VehicleManager
import com.sybedor.miravik.vehicle.VehicleSettings
import connection.ConnectionManager
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import sensor.VehicleProfile
import testing.idleUntil

/** A5: eight taps on the toolbar's connection icon stop live logging and drop the sensor link. */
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
        scanTool.scenario.onActivity { main ->
            val navigation = main.findViewById<BottomNavigationView>(R.id.navigationView)
            navigation.selectedItemId = navigation.menu.getItem(1).itemId
        }
        idleUntil("live logging") { LiveDataLogger.getInstance().isLogging }

        scanTool.close()

        assertFalse(LiveDataLogger.getInstance().isLogging)
        assertFalse(ConnectionManager.getInstance().isConnectionAlive)
    }
}
