/*
 * Starts the test server, launches MainActivity from the launcher intent, and waits for a
 * "connectionMade" event to reach the server. Its JSON payload must carry the customer ID held by
 * VehicleSettings under "cusID". The finally block stops the server even when an assertion fails.
 */
package com.sybedor.miravik.analytics

import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sybedor.miravik.MainActivity
import com.sybedor.miravik.vehicle.VehicleSettings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import server.ServerStandIn
import testing.idleUntil
import testing.startedApp

/** The app's launch reports its app and device information event to the analytics server. */
@RunWith(AndroidJUnit4::class)
class LaunchAnalyticsTest {

    @Test
    fun launchSendsTheAppInfoEvent() {
        val server = ServerStandIn()
        server.start()
        try {
            val app = startedApp()
            ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
                // Each recorded event is read as an array whose first element is the event name
                // and whose second is its JSON payload.
                idleUntil("the launch event") { server.events().any { it[0] == "connectionMade" } }
            }
            // Takes the first matching event, so a repeated launch event does not fail the test.
            val event = JSONObject(server.events().first { it[0] == "connectionMade" }[1])
            assertEquals(VehicleSettings.getInstance().customerId, event.getString("cusID"))
        } finally {
            server.stop()
        }
    }
}
