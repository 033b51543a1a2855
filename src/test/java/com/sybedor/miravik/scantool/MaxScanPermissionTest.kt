/*
 * Checks that, with a Max sensor as the last one paired, the Read Codes tile refuses an account
 * outside the Max group and opens the trouble codes screen once the server puts that account in
 * the group. The test starts a ServerStandIn, points a freshly built ApiClient at it, signs up a
 * new account, marks the network as validated and launches the app from its launcher intent. It
 * clicks the tile twice, and both clicks go through the same permission refresh. The `finally`
 * block stops the server, resets the client and signs out, whatever the test's outcome.
 */
package com.sybedor.miravik.scantool

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.sybedor.miravik.MainActivity
import com.sybedor.miravik.R
import com.sybedor.miravik.activities.scan.TroubleCodesActivity
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import network.ApiClient
import server.ServerStandIn
import storage.PermissionGroups
import com.sybedor.miravik.vehicle.VehicleSettings
import testing.idleUntil
import testing.startedApp

/**
 * The MiraVik Max scan permission: with a sensor of firmware 4.0 or later, the Scan
 * tab's Read Codes tile first refreshes the account's groups from the server and reads codes only
 * for an account in the Max group.
 */
@RunWith(AndroidJUnit4::class)
class MaxScanPermissionTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * ApiClient.instance keeps the base URL of its first use for the whole process; a test's server
     * is new, so the client is built afresh for it, and again for whoever comes next.
     */
    private fun forgetTheApiClient() {
        // `by lazy` keeps the value and its initializer in a SynchronizedLazyImpl stored in this
        // static delegate field, so reflection can reach it.
        val client = ApiClient::class.java.getDeclaredField("instance\$delegate").apply { isAccessible = true }.get(null)
        // Kotlin's lazy implementation stores this internal marker in `_value` until the first
        // read computes the value.
        val unset = Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null)
        // After the first read, the lazy implementation sets `initializer` to null, so a new one
        // must be put back first. Otherwise the next read, after `_value` is unset, has nothing to
        // call.
        client.javaClass.getDeclaredField("initializer").apply { isAccessible = true }.set(client, { ApiClient() })
        // With `_value` back to the marker, the next use of `ApiClient.instance` runs
        // `ApiClient()` again and picks up the server that is running now.
        client.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(client, unset)
    }

    @Test
    fun readCodesOnAMaxSensorIsRefusedUntilTheAccountJoinsTheMaxGroup() {
        val server = ServerStandIn()
        server.start()
        forgetTheApiClient()
        try {
            val app = startedApp()
            // the last sensor connected was a MiraVik Max (firmware 4.06)
            VehicleSettings.getInstance().setNeverPaired(false)
            // A version of 4.06 is at least 4.0, so the Read Codes tile takes the Max path with
            // its group check.
            VehicleSettings.getInstance().setSensorVersionNumber(4.06f)
            val auth = FirebaseAuth.getInstance()
            auth.signOut()
            // A random UUID gives a different address on every run, so sign-up never meets an
            // account left over from an earlier test.
            auth.createUserWithEmailAndPassword("max.${UUID.randomUUID()}@mail.example", "first-secret")
            // The `!!` makes the test fail at once unless sign-up has left the new account signed
            // in.
            val uid = auth.uid!!
            // an internet connection the system has validated
            val connectivity = app.getSystemService(ConnectivityManager::class.java)
            // The active network gets both INTERNET and VALIDATED. Without them the refresh would
            // see no usable connection.
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)

            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            ActivityScenario.launch<MainActivity>(launch).use { scenario ->
                idle()
                scenario.onActivity { activity ->
                    generateSequence { shadowOf(activity).nextStartedActivity }.count()
                    activity.findViewById<View>(R.id.scan_read_codes_layout).performClick()
                }
                idleUntil("the permission refresh") { ShadowDialog.getLatestDialog()?.isShowing == true }
                val refused = ShadowDialog.getLatestDialog() as AlertDialog
                val message = refused.findViewById<TextView>(android.R.id.message)!!.text.toString()
                // The refusal message goes on after this sentence, so only its start is compared.
                // The full text is the assertion's failure message.
                assertTrue(message, message.startsWith("This account does not have permission to use MiraVik Max devices."))
                refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                idle()
                assertFalse(refused.isShowing)
                // After the refusal, no screen was started.
                scenario.onActivity { assertEquals(null, shadowOf(it).nextStartedActivity) }

                // From now on the server lists this uid in the Max group, so the second click's
                // refresh sees the new membership.
                server.setGroups(uid, PermissionGroups.bdMax.id())
                scenario.onActivity { it.findViewById<View>(R.id.scan_read_codes_layout).performClick() }
                var readCodes: Intent? = null
                idleUntil("the permission refresh") {
                    // Each round takes the next started screen, so the loop ends as soon as the
                    // refresh starts one.
                    scenario.onActivity { readCodes = shadowOf(it).nextStartedActivity }
                    readCodes != null
                }
                assertEquals(TroubleCodesActivity::class.java.name, readCodes!!.component!!.className)
                // The default is true, so false here means the screen was opened with CLEAR_MODE
                // set to false, which is read mode.
                assertFalse(readCodes!!.getBooleanExtra("CLEAR_MODE", true))
            }
        } finally {
            server.stop()
            forgetTheApiClient()
            FirebaseAuth.getInstance().signOut()
        }
    }
}
