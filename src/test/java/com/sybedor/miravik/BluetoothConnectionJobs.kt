/*
 * Robolectric tests of connecting a sensor from MainActivity, each job in its own subclass of
 * BluetoothConnectionJobs. Before each test the base resets the process-wide connection state and
 * flags and sets up a returning user. Afterwards it closes the activity and the link and signs
 * out. Its helpers pair devices through SensorSockets, grant permissions, launch MainActivity and
 * drain the queue of activities it started. A typical test pairs devices, queues one
 * SensorSockets.answer for each dial it expects, taps Connect, and polls with idleUntil until the
 * toolbar status or VehicleSettings shows the outcome.
 */
package com.sybedor.miravik

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.connection.ConnectionBase
import app.miravik.reports.AppContainer
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.sybedor.miravik.activities.GettingStartedActivity
import com.sybedor.miravik.activities.UnknownVehicleActivity
import com.sybedor.miravik.activities.more.UpdateFWActivity
import com.sybedor.miravik.activities.scan.NoticeDialogFragment
import com.sybedor.miravik.bt.DeviceListActivity
import com.sybedor.miravik.vehicle.VehicleSettings
import connection.ConnectionManager
import java.time.Duration
import testing.awaitOnMainLooper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import sensor.VehicleProfile
import server.ServerStandIn
import testing.SensorSockets
import testing.idleUntil
import testing.startedApp

/**
 * Connecting the sensor from MainActivity (a BlueToothActivity host of BluetoothController): the
 * Connect menu and the device list, the location rationale, the unknown-vehicle prompt, the
 * bad-firmware warning, and a firmware update over the link with the redial after it.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [SensorSockets::class])
abstract class BluetoothConnectionJobs {

    protected lateinit var app: Application
    protected var scenario: ActivityScenario<MainActivity>? = null
    /**
     * A vehicle profile with a VIN, reused by the tests that expect a link to come up.
     */
    protected val car = VehicleProfile("1FTFW1ET9DFC10312", 6)

    @Before
    fun returningUserWithBluetoothOn() {
        app = startedApp()
        SensorSockets.clear()
        // A fresh process: no live link, connecting allowed, nothing launched automatically
        // (the tests start the connection the way they name).
        ConnectionManager.getInstance().stopConnection()
        idleUntil("the last test's link to close") { !ConnectionManager.getInstance().isConnectionAlive }
        // The adapter is enabled through the controller's own object, which appAdapter reads.
        shadowOf(appAdapter()).setEnabled(true)
        ConnectionBase.enabled = true
        BluetoothController.sensorDenied = false
        BlueToothActivity.suppressAutoConnect = true
        BlueToothActivity.reconnectOnResume = false
        // These four settings describe a returning user: paired before, sales screen seen, not a
        // first load, and sign-up already offered.
        VehicleSettings.getInstance().setNeverPaired(false)
        VehicleSettings.getInstance().setSalesmanShown(true)
        VehicleSettings.getInstance().setFirstTimeLoaded(false)
        VehicleSettings.getInstance().setAccountSignupOffered()
    }

    @After
    fun closeUp() {
        // The scenario is closed before the link is stopped, and signOut keeps a session from
        // outliving the test.
        scenario?.close()
        ConnectionManager.getInstance().stopConnection()
        FirebaseAuth.getInstance().signOut()
    }

    /** The adapter object BluetoothController took when the process (the first test) made it. */
    protected fun appAdapter() = BluetoothController::class.java.getDeclaredField("bluetoothAdapter")
        .apply { isAccessible = true }.get(BDApplication.getBluetoothController()) as BluetoothAdapter

    /**
     * Pairs a device with this name and address on the controller's adapter.
     */
    protected fun pair(name: String, address: String) = SensorSockets.pair(name, address, appAdapter())

    /**
     * Grants the Bluetooth connect and scan runtime permissions to the application.
     */
    protected fun grantBluetooth() =
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

    /**
     * Signs in anonymously through AppContainer's authentication repository.
     */
    protected fun signIn() = awaitOnMainLooper { AppContainer.instance.getAuthenticationRepository().signInAnonymously() }

    protected fun openMain(): MainActivity {
        // Launches through the package's launch intent, as the launcher would. The !! fails the
        // test at once if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        scenario = ActivityScenario.launch(launch)
        // Drains the main looper, so work the activity posted while starting has run before the
        // test inspects it.
        shadowOf(Looper.getMainLooper()).idle()
        var main: MainActivity? = null
        // Under Robolectric, onActivity runs synchronously on the main thread, so main is set when
        // it returns.
        scenario!!.onActivity { main = it }
        return main!!
    }

    /**
     * Each nextStartedActivity call removes one intent, and null ends the sequence. A later call
     * therefore sees only the intents started since this one.
     */
    protected fun started(main: Activity): List<Intent> =
        generateSequence { shadowOf(main).nextStartedActivity }.toList()

    /**
     * Consumes for-result starts up to the first one aimed at target and discards those before it.
     * If none matches, first throws NoSuchElementException.
     */
    protected fun startedForResult(main: Activity, target: Class<*>) =
        generateSequence { shadowOf(main).nextStartedActivityForResult }
            .first { it.intent.component?.className == target.name }

    /**
     * Reads the connection status text from MainActivity's toolbar.
     */
    protected fun status(main: MainActivity) = main.findViewById<TextView>(R.id.toolbarStatus).text.toString()

    /**
     * Compares against the resolved string, so any status resource can be awaited.
     */
    protected fun awaitStatus(main: MainActivity, resource: Int) =
        idleUntil("the title to say ${app.getString(resource)}") { status(main) == app.getString(resource) }
}

/** One JVM per test class: each connection job starts from a fresh process. */
class DeviceListConnectionTest : BluetoothConnectionJobs() {
    @Test
    fun severalPairedSensorsOpenTheDeviceListAndThePickedOneIsDialled() {
        grantBluetooth()
        signIn()
        pair("MiraVik Garage", "00:11:22:33:44:01")
        pair("MiraVik Truck", "00:11:22:33:44:02")
        pair("JBL Flip 5", "00:11:22:33:44:03")
        // Three devices are paired, one of them not a MiraVik. A single answer is queued for the
        // one dial expected.
        SensorSockets.answer(car)
        val main = openMain()

        shadowOf(main).clickMenuItem(R.id.menu_connect)
        val request = startedForResult(main, DeviceListActivity::class.java)
        // The picker is requested with code 2, and receiveResult below hands the same request
        // back.
        assertEquals(2, request.requestCode)
        val picker = Robolectric.buildActivity(DeviceListActivity::class.java, request.intent).setup().get()
        val list = picker.findViewById<ListView>(R.id.paired_devices)
        // Each row's toString is the name, a newline, then the address.
        val rows = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // Only the two MiraVik devices are listed, and the speaker is left out.
        assertEquals(setOf("MiraVik Garage\n00:11:22:33:44:01", "MiraVik Truck\n00:11:22:33:44:02"), rows.toSet())
        shadowOf(list).performItemClick(rows.indexOf("MiraVik Truck\n00:11:22:33:44:02"))
        // Picking a row finishes the picker at once.
        assertTrue(picker.isFinishing)

        // Hands the picker's result code and intent back to MainActivity, as the framework would
        // once the picker finishes.
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // Coming back from the list does not start a second attempt on resume.
        scenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        awaitStatus(main, R.string.connection_status_connected)
        // The picked device's address is stored as the sensor's.
        assertEquals("00:11:22:33:44:02", VehicleSettings.getInstance().sensorMacAddress)
    }
}

/** One JVM per test class: each connection job starts from a fresh process. */
class LocationRationaleTest : BluetoothConnectionJobs() {
    @Test
    fun withoutLocationAccessTheRationaleComesFirstThenTheRequestThenTheDeviceList() {
        // No grantBluetooth call precedes this launch, unlike the other jobs.
        signIn()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The launch after the splash screen starts Bluetooth on resume.
        BlueToothActivity.suppressAutoConnect = false
        // With both flags set opposite to the base setup, no Connect tap follows: the rationale
        // comes from the launch alone.
        BlueToothActivity.reconnectOnResume = true
        val main = openMain()

        // getLatestDialog returns the last dialog shown, which has to be the rationale for the
        // title check to pass.
        val rationale = ShadowDialog.getLatestDialog()
        assertTrue(rationale.isShowing)
        assertEquals(app.getString(R.string.locationInfoTitle), rationale.findViewById<TextView>(R.id.locdlg_tvTitle).text.toString())
        // The fix button closes the dialog, records that the initial prompt was shown and requests
        // location with code 8712.
        rationale.findViewById<Button>(R.id.locdlg_btnFix).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(rationale.isShowing)
        assertTrue(VehicleSettings.getInstance().isDisplayedInitialPrompt)
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(8712, asked.requestCode)
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION))

        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // Robolectric does not deliver a permission result on its own. The test therefore grants
        // the permissions and calls onRequestPermissionsResult with 8712 and a granted result for
        // each one.
        main.onRequestPermissionsResult(8712, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        val request = startedForResult(main, DeviceListActivity::class.java)
        assertEquals(2, request.requestCode)
        // The picker is cancelled with no data. The lifecycle moves after it check only that
        // returning from a cancelled list does not throw.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        scenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
    }
}

/** One JVM per test class: each connection job starts from a fresh process. */
class BadFirmwareWarningTest : BluetoothConnectionJobs() {
    @Test
    fun aSensorWhoseFirmwareCannotBeReadGetsTheBadFirmwareWarningAfterItsRetries() {
        grantBluetooth()
        pair("MiraVik Sensor", "00:11:22:33:44:55")
        // The sensor answers with a firmware string unlike the MiraVik strings used elsewhere in
        // these tests.
        SensorSockets.answer(VehicleProfile("1FTFW1ET9DFC10312", 6).firmware("ELM327 v1.5a"))
        val main = openMain()
        shadowOf(main).clickMenuItem(R.id.menu_connect)

        idleUntil("the bad-firmware warning") {
            // Each poll advances the main looper's clock by half a second, so delayed retry work
            // comes due. A plain idle would leave those posts waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            main.supportFragmentManager.findFragmentByTag("bad_firmware") != null
        }
        val warning = main.supportFragmentManager.findFragmentByTag("bad_firmware") as NoticeDialogFragment
        // The warning's text is passed in its arguments under the key message.
        assertEquals(app.getString(R.string.bad_firmware_message), warning.requireArguments().getString("message"))
        assertTrue(warning.dialog!!.isShowing)
    }
}

/** One JVM per test class: each connection job starts from a fresh process. */
class UnknownVehiclePromptTest : BluetoothConnectionJobs() {
    @Test
    fun aVehicleWithoutVinPromptsAndTheLastVehicleCanBeReloaded() {
        grantBluetooth()
        VehicleSettings.getInstance().setLastConnectVehicleYear(2013)
        VehicleSettings.getInstance().setLastConnectVehicleMake("Ford")
        VehicleSettings.getInstance().setLastConnectVehicleModel("F-150")
        // These are the last vehicle's details stored before this connection, which the prompt
        // offers to reload.
        VehicleSettings.getInstance().setLastConnectVehicleVin("1FTFW1ET9DFC10312")
        pair("MiraVik Sensor", "00:11:22:33:44:55")
        // The vehicle answers without a VIN.
        SensorSockets.answer(VehicleProfile(null, 6))
        val main = openMain()
        shadowOf(main).clickMenuItem(R.id.menu_connect)

        var prompt: Intent? = null
        idleUntil("the unknown-vehicle prompt") {
            // started drains the queue, so the first matching intent is kept in prompt. A later
            // poll would no longer see it.
            prompt = prompt ?: started(main).firstOrNull { it.component?.className == UnknownVehicleActivity::class.java.name }
            prompt != null
        }
        val dialog = Robolectric.buildActivity(UnknownVehicleActivity::class.java, prompt).setup().get()
        assertEquals(app.getString(R.string.dialog_these_are_your_last_vehicle_options), dialog.findViewById<TextView>(R.id.tips_title).text.toString())
        // The model is expected with a leading space, as it is passed to the format string.
        assertEquals(String.format(app.getString(R.string.dialog_desc_last_unknown_vehicle_notice), "2013", "Ford", " F-150"),
            dialog.findViewById<TextView>(R.id.tips_content).text.toString())
        val reload = dialog.findViewById<Button>(R.id.dialog_button_0)
        assertEquals(app.getString(R.string.dialog_reload_last), reload.text.toString())

        reload.performClick()
        assertTrue(dialog.isFinishing)
        // After a reload, the settings' model field holds the last vehicle's VIN.
        assertEquals("1FTFW1ET9DFC10312", VehicleSettings.getInstance().model)
    }
}

/** One JVM per test class: each connection job starts from a fresh process. */
class GettingStartedTest : BluetoothConnectionJobs() {
    @Test
    fun aSensorOutOfRangeIsRetriedThenTheGettingStartedScreenOpensAndItsSearchDialsTheSensorItFinds() {
        grantBluetooth()
        pair("MiraVik Sensor", "00:11:22:33:44:55")
        // No answer is queued for this dial, which is the out-of-range case named in the test.
        val main = openMain()
        shadowOf(main).clickMenuItem(R.id.menu_connect)

        var opened: Intent? = null
        idleUntil("the getting-started screen") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            opened = opened ?: started(main).firstOrNull { it.component?.className == GettingStartedActivity::class.java.name }
            opened != null
        }
        // Once the retries give up, the status reads 0 and no link is alive.
        assertEquals(0, ConnectionManager.getInstance().status)
        assertFalse(ConnectionManager.getInstance().isConnectionAlive)
        val screen = Robolectric.buildActivity(GettingStartedActivity::class.java, opened).setup().get()

        // the search finds another MiraVik sensor in range, not paired yet, and dials it
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // An answer is queued now for the dial that follows the search.
        SensorSockets.answer(car)
        // The search is started by pressing these two buttons in this order.
        screen.findViewById<Button>(R.id.startConnecting).performClick()
        screen.findViewById<Button>(R.id.gettingStartedReconnect).performClick()
        // The device comes from an address that was never paired and is named like a MiraVik
        // sensor.
        val found = appAdapter().getRemoteDevice("00:11:22:33:44:66")
        shadowOf(found).setName("MiraVik Sensor")
        // An ACTION_FOUND broadcast carrying the device is sent through the screen's context, as
        // discovery would deliver it.
        screen.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found))
        idleUntil("the found sensor's link") { ConnectionManager.getInstance().isConnectionAlive }
        // The stored sensor address is now the found device's, not the paired one's.
        assertEquals("00:11:22:33:44:66", VehicleSettings.getInstance().sensorMacAddress)
    }
}

/** One JVM per test class: each connection job starts from a fresh process. */
class ReconnectTest : BluetoothConnectionJobs() {
    @Test
    fun aLostLinkIsRedialledToTheSameSensor() {
        grantBluetooth()
        pair("MiraVik Sensor", "00:11:22:33:44:55")
        // The first answer serves the first dial, and its handle is kept so the link can be broken
        // later.
        val sensor = SensorSockets.answer(car)
        val main = openMain()
        shadowOf(main).clickMenuItem(R.id.menu_connect)
        awaitStatus(main, R.string.connection_status_connected)

        // A second answer is queued before the break, so the redial has a sensor to reach.
        SensorSockets.answer(car)
        sensor.interrupt()
        // This wait comes first, so the final connected check sees the new link, not the old one.
        idleUntil("the link to drop") { status(main) != app.getString(R.string.connection_status_connected) }
        idleUntil("the redial") {
            // Half-second steps let the delayed redial come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            status(main) == app.getString(R.string.connection_status_connected)
        }
        assertEquals("00:11:22:33:44:55", VehicleSettings.getInstance().sensorMacAddress)
    }
}

/** One JVM per test class: each connection job starts from a fresh process. */
class FirmwareUpdateTest : BluetoothConnectionJobs() {
    /**
     * Started inside the test and stopped after it by stopServer.
     */
    private val server = ServerStandIn()

    @After
    fun stopServer() = server.stop()

    @Test
    fun theUpdateRowFlashesTheNewestFirmwareForTheSensorAndTheRestartedSensorReportsIt() {
        server.start()
        grantBluetooth()
        pair("MiraVik 4", "00:11:22:33:44:55") // a fourth-generation (Max) sensor, as its name says
        val max = VehicleProfile("1FTFW1ET9DFC10312", 6).firmware("MiraVik v4.06")
        max.obdModule("ECM", "7E0", "7E8")
        SensorSockets.answer(max)
        // One answer is queued for each dial: the first connection, and the redial after the
        // flash.
        SensorSockets.answer(max) // the redial once it restarts into the new firmware
        val main = openMain()
        shadowOf(main).clickMenuItem(R.id.menu_connect)
        // The wait ends once a recon key for this VIN and the sensor's address is stored. It uses
        // a limit of 60 rather than the default.
        idleUntil("the connection and its recon pass", 60) {
            VehicleSettings.getInstance().hasReconKey("recon:init:" + max.vin, "00:11:22:33:44:55")
        }
        // The stored version is the firmware string without its name prefix.
        assertEquals("v4.06", VehicleSettings.getInstance().sensorVersion)

        val navigation = main.findViewById<BottomNavigationView>(R.id.navigationView)
        // Selects the third entry of the bottom navigation, whose page holds the update row.
        navigation.selectedItemId = navigation.menu.getItem(2).itemId
        shadowOf(Looper.getMainLooper()).idle()
        // Drains the starts made so far, so single below sees only the intent from the update row.
        started(main)
        main.findViewById<View>(R.id.update_fw_item).performClick()
        // The started intent is launched as its own scenario, which use closes at the end of the
        // block.
        ActivityScenario.launch<UpdateFWActivity>(started(main).single()).use { scenario ->
            lateinit var update: UpdateFWActivity
            scenario.onActivity { update = it }
            update.findViewById<Button>(R.id.startUpdateButton).performClick()
            val flash = update.findViewById<Button>(R.id.flashButton)
            // The flash button becomes visible only after the version check and the download.
            idleUntil("the version check and the download") { flash.visibility == View.VISIBLE }
            assertEquals("An update is available!", update.findViewById<TextView>(R.id.textView3).text.toString())

            flash.performClick()
            val message = update.findViewById<TextView>(R.id.messageView)
            idleUntil("the update", 60) { message.text.toString() == app.getString(R.string.update_firmware_complete) }
            // The update counts as done only when the stored version changes from v4.06 to v4.10.
            idleUntil("the restarted sensor's set-up", 60) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                VehicleSettings.getInstance().sensorVersion == "v4.10"
            }
            // The redial, served by the second queued answer, brings the status back to connected.
            awaitStatus(main, R.string.connection_status_connected)
        }
    }
}
