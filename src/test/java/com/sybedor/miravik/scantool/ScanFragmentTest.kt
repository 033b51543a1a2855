/*
 * Tests the Scan tab through MainActivity: the Read and Clear Codes tiles behind the Max
 * permission gate, and the flashlight menu item. Each test gets its own ServerStandIn, started
 * before the test and stopped after it. Teardown also signs out and drops the sensor link.
 * `signIn` creates an account and records its groups on the server. `network` sets the default
 * network's capabilities. `clickTile` clicks a tile and returns either the TroubleCodesActivity
 * intent it starts or null once `accessDialog` finds the gate's dialog showing.
 */
package com.sybedor.miravik.scantool

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.sybedor.miravik.MainActivity
import com.sybedor.miravik.R
import com.sybedor.miravik.activities.more.FlashlightActivity
import com.sybedor.miravik.activities.scan.TroubleCodesActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import sensor.VehicleProfile
import server.ServerStandIn
import testing.connectSensor
import testing.dropLink
import testing.idleUntil
import testing.startedApp

/**
 * The Scan Tool tab: the Read and Clear Codes tiles behind the scan permission of Max sensors, and
 * the flashlight menu.
 */
@RunWith(AndroidJUnit4::class)
class ScanFragmentTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets a fresh server.
     */
    private val server = ServerStandIn()

    @Before
    fun setUp() {
        server.start()
    }

    @After
    fun tearDown() {
        server.stop()
        FirebaseAuth.getInstance().signOut()
        dropLink() // as the user's Disconnect does
    }

    private fun signIn(vararg groups: String) {
        // The local part comes from the groups, so `signIn("fleet")` signs up as "driver-fleet".
        // With no groups it falls back to "driver-plain".
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("driver-${groups.joinToString("-").ifEmpty { "plain" }}@mail.example", "first-secret")
        // Uses the account that sign-up has just made current. The `!!` fails fast if there is
        // none.
        server.setGroups(FirebaseAuth.getInstance().currentUser!!.uid, *groups)
    }

    /** The phone's default network, validated to reach the internet or not. */
    private fun network(validated: Boolean) {
        val app = startedApp()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // When not validated, the capabilities stay empty, so the network reports neither internet
        // access nor validation.
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Clicks a Scan tab tile and returns the screen it opens, or null once a dialog shows instead. */
    private fun clickTile(scenario: ActivityScenario<MainActivity>, tile: Int): Intent? {
        var activity: Activity? = null
        // The activity is captured here and clicked outside `onActivity`, so the wait below runs
        // outside that callback.
        scenario.onActivity { activity = it }
        activity!!.findViewById<View>(tile).performClick()
        var opened: Intent? = null
        idleUntil("the tile's result") {
            // Each round empties the started-activity queue and keeps the first
            // TroubleCodesActivity. Any other screen started in between is dropped.
            generateSequence { shadowOf(activity).nextStartedActivity }
                .firstOrNull { it.component?.className == TroubleCodesActivity::class.java.name }
                ?.let { opened = it }
            // The wait stops on whichever comes first: the trouble codes screen, or the gate's
            // dialog, in which case `opened` stays null.
            opened != null || accessDialog() != null
        }
        return opened
    }

    /** The showing dialog of the scan permission gate, if any. */
    private fun accessDialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)
        ?.takeIf { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.contains("MiraVik Max|refresh your access".toRegex()) == true }

    @Test
    fun scanPermissionGateDeniesOtherAccountsAndOpensClearModeForMaxAccounts() {
        // The "fleet" group is not the Max group, so the gate must refuse this account.
        signIn("fleet")
        network(validated = true)
        // Firmware v4.10 makes this a Max sensor, so the tiles check the permission before opening
        // anything.
        connectSensor(VehicleProfile("1FTFW1ET9DFC10312", 6).firmware("MiraVik v4.10"), "00:11:22:33:44:02") // a Max sensor
        val launch = startedApp().packageManager.getLaunchIntentForPackage(startedApp().packageName)!!

        ActivityScenario.launch<MainActivity>(launch).use {
            assertEquals(null, clickTile(it, R.id.scan_read_codes_layout))
            val denied = accessDialog()!!
            assertEquals("This account does not have permission to use MiraVik Max devices. Please contact support@scanner.example",
                denied.findViewById<TextView>(android.R.id.message)!!.text.toString())
            // Dismisses the refusal, so the next `clickTile` cannot mistake this dialog for a new
            // one.
            denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

            // The Clear Codes click below runs the group refresh again and now finds "bdMax" for
            // this uid.
            server.setGroups(FirebaseAuth.getInstance().currentUser!!.uid, "bdMax")
            val clear = clickTile(it, R.id.scan_clear_codes_layout)
            assertNotNull("an approved account opens the trouble codes screen", clear)
            // The default here is false, so true means the Clear Codes tile set CLEAR_MODE itself.
            assertTrue("the Clear Codes tile opens it in clear mode", clear!!.getBooleanExtra("CLEAR_MODE", false))
        }
    }

    @Test
    fun flashlightMenuTogglesTheTorchOrOpensTheScreenLightWithoutAFlash() {
        val app = startedApp()
        val cameras = app.getSystemService(CameraManager::class.java)
        // Camera "0" gives the torch a camera id, and the flash feature below makes the menu item
        // toggle the torch instead of opening a screen.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)

        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use { scenario ->
            scenario.onActivity { activity ->
                assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_flashlight))
                assertTrue(shadowOf(cameras).getTorchMode("0"))
                shadowOf(activity).clickMenuItem(R.id.menu_flashlight)
                assertFalse(shadowOf(cameras).getTorchMode("0"))

                // Without a flash, the same menu item must fall back to the screen light.
                shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false)
                // Empties the started-activity queue, so the next read returns the screen this
                // click starts.
                generateSequence { shadowOf(activity).nextStartedActivity }.count()
                shadowOf(activity).clickMenuItem(R.id.menu_flashlight)
                assertEquals(FlashlightActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
                assertFalse(shadowOf(cameras).getTorchMode("0"))
            }
        }
    }
}
