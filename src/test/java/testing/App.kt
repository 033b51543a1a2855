package testing

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import androidx.test.core.app.ActivityScenario
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sybedor.miravik.MainActivity
import com.sybedor.miravik.R
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import com.sybedor.miravik.BDApplication
import com.sybedor.miravik.vehicle.VehicleSettings
import connection.ConnectionManager
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.robolectric.Shadows.shadowOf
import sensor.ElmSensor
import sensor.VehicleProfile

/** Idles the main looper until [done] holds, failing after [seconds]. */
fun idleUntil(what: String, seconds: Int = 30, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/**
 * The real BDApplication, once its start-up chain (initializeApp) has run for this test's
 * application: static singletons such as VehicleSettings outlive a test, so the sign is the
 * customer id that initializeApp writes into this application's own preferences.
 */
fun startedApp(): Application {
    val app = ApplicationProvider.getApplicationContext<Application>()
    val preferences = app.getSharedPreferences("MiraVikPreferences", Context.MODE_PRIVATE)
    idleUntil("the application's initialisation") {
        preferences.contains("CUSTOMER_ID") && VehicleSettings.getInstance() != null
    }
    return app
}

/**
 * Pairs a sensor stand-in that answers for [car] and connects it through the app's own path
 * (ConnectionManager, BluetoothConnection, BluetoothController's vehicle set-up), returning once
 * the set-up reports the vehicle initialised.
 */
fun connectSensor(car: VehicleProfile, address: String = "00:11:22:33:44:55"): BluetoothDevice {
    val app = startedApp()
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    val adapter = BluetoothAdapter.getDefaultAdapter()
    shadowOf(adapter).setAddress("02:00:00:00:00:00")
    val device = adapter.getRemoteDevice(address)
    val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
    ElmSensor(car).serve(shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder)
    val initialized = AtomicBoolean()
    LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getIntExtra("BT_STATE", 0) == 5) initialized.set(true)
        }
    }, IntentFilter("BT_EVENT"))
    BDApplication.getBluetoothController()
    ConnectionManager.getInstance().connectDevice(device, true)
    idleUntil("the vehicle set-up") { initialized.get() }
    return device
}

/**
 * Drops the sensor link the way [disconnect] does (by default the user's Disconnect) and waits until
 * it is down.
 */
fun dropLink(disconnect: () -> Unit = { ConnectionManager.getInstance().disconnect() }) {
    disconnect()
    idleUntil("the sensor link to drop") { !ConnectionManager.getInstance().isConnectionAlive }
}

/** Opens the app from its launcher intent, taps [viewId] on home tab [tab] and returns the intent that starts. */
fun tapOnHome(tab: Int, viewId: Int): Intent {
    val app = startedApp()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return ActivityScenario.launch<MainActivity>(launch).use { scenario ->
        shadowOf(Looper.getMainLooper()).idle()
        var started: Intent? = null
        scenario.onActivity { activity ->
            generateSequence { shadowOf(activity).nextStartedActivity }.count()
            val navigation = activity.findViewById<BottomNavigationView>(R.id.navigationView)
            navigation.selectedItemId = navigation.menu.getItem(tab).itemId
            shadowOf(Looper.getMainLooper()).idle()
            activity.findViewById<View>(viewId).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            started = shadowOf(activity).nextStartedActivity
        }
        started!!
    }
}

/** androidx's FileProvider keeps each authority's roots for the process; each Robolectric test has new directories. */
fun forgetFileProviderRoots() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}
