package com.sybedor.miravik.activities.scan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ExpandableListView
import android.widget.ListAdapter
import android.widget.ListView
import app.report.items.ChartItem
import app.report.items.FixItem
import app.report.items.HeaderItem
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.sybedor.core.interfaces.IEnhancedModule
import com.sybedor.miravik.MainActivity
import com.sybedor.miravik.R
import com.sybedor.miravik.vehicle.BDPid
import com.sybedor.miravik.vehicle.VehicleManager
import com.sybedor.miravik.vehicle.VehicleSettings
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.Closeable
import java.io.File
import sensor.VehicleProfile
import server.ServerStandIn
import testing.connectSensor
import testing.dropLink
import testing.forgetFileProviderRoots
import testing.startedApp
import org.junit.After
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import testing.idleUntil

/** Signs a user in through the Firebase Auth stand-in, as the report uploads need one; returns the uid. */
internal fun signedInUser(): String {
    FirebaseAuth.getInstance().signInAnonymously()
    idleUntil("the sign-in") { FirebaseAuth.getInstance().uid != null }
    return FirebaseAuth.getInstance().uid!!
}

/** The phone is on Wi-Fi, which the screens ask for before they request a PDF. */
internal fun wifiOn() {
    val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
}

/**
 * The app opened from its launcher intent, with the sensor connected while its home screen shows;
 * close() drops the link the way the user does (eight taps on the connection icon).
 */
internal class ScanTool(car: VehicleProfile) : Closeable {
    private val app = startedApp()
    val scenario = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    init {
        forgetFileProviderRoots()
        shadowOf(Looper.getMainLooper()).idle()
        connectSensor(car)
        // the app's one-time recon pass after a connect shares the link; a user taps once it is done
        idleUntil("the recon pass") {
            VehicleSettings.getInstance().hasReconKey("recon:init:" + car.vin, VehicleSettings.getInstance().sensorMacAddress)
        }
    }

    /** Selects [pids] as PidSources leaves them and opens the Live tab. */
    fun showLive(pids: Set<String>) {
        VehicleSettings.getInstance().setSelectedPids(pids.toHashSet())
        for (pid in VehicleManager.getOrCreateInstance().allPids) (pid as BDPid).isSelected = pid.id in pids
        scenario.onActivity { main ->
            val navigation = main.findViewById<BottomNavigationView>(R.id.navigationView)
            navigation.selectedItemId = navigation.menu.getItem(1).itemId
        }
    }

    /** Taps a Scan Tool tile and returns the intent it starts. */
    fun tap(tile: Int): Intent {
        var opened: Intent? = null
        scenario.onActivity { main ->
            while (shadowOf(main).nextStartedActivity != null) continue
            main.findViewById<View>(tile).performClick()
            opened = shadowOf(main).nextStartedActivity
        }
        return opened!!
    }

    override fun close() {
        lateinit var icon: View
        scenario.onActivity { main -> icon = main.findViewById(R.id.btnConnection) }
        val tap = { icon.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 0f, 0f, 0)) }
        repeat(7) { tap() }
        dropLink { tap() }
        scenario.close()
    }
}

/** Measures and lays out [view] on a phone-sized screen, as a list needs before it binds rows. */
internal fun layOut(view: View) {
    view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, 1080, 1920)
}

/** The shared report: waits for the chooser the screen starts and returns the intent it wraps. */
internal fun awaitShare(activity: Activity): Intent {
    var started: Intent? = null
    idleUntil("the share chooser") { started = shadowOf(activity).nextStartedActivity; started != null }
    return started!!.getParcelableExtra(Intent.EXTRA_INTENT)!!
}

/** The text of the PDF a share intent carries. */
internal fun pdfText(share: Intent): String {
    val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    val app = ApplicationProvider.getApplicationContext<Context>()
    val root = if (uri.path!!.startsWith("/cache/")) app.cacheDir else app.filesDir
    val file = File(root, uri.path!!.substringAfter("/").substringAfter("/"))
    return String(file.readBytes(), Charsets.ISO_8859_1)
}

/** The reports saved under [type] for [uid] in the database stand-in. */
internal fun savedReports(type: String, uid: String): List<DataSnapshot> {
    val task = FirebaseDatabase.getInstance().reference.child(type).child(uid).get()
    idleUntil("the database read") { task.isComplete }
    return task.result.children.toList()
}

/** The trouble codes screen's dialog shown under tag, if any. */
internal fun dialogOf(activity: TroubleCodesActivity, tag: String) =
    (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog

/** The code groups the trouble codes screen lists, each with its codes; empty groups left out. */
internal fun codeGroups(activity: TroubleCodesActivity): List<String> {
    val adapter = activity.findViewById<ExpandableListView>(R.id.expandable_list_view)!!.expandableListAdapter
    return (0 until adapter.groupCount).map { adapter.getGroup(it) as IEnhancedModule }
        .filter { it.codeList.isNotEmpty() }.map { it.description + " " + it.codeList }
}

/** The rows the repair report lists, once it shows: section titles, texts, the chart's vehicle and frequency, other rows by kind. */
internal fun reportRows(report: ReportActivity): List<String> {
    var adapter: ListAdapter? = null
    idleUntil("the repair report") { adapter = report.findViewById<ListView>(R.id.fullReportListView).adapter; adapter != null }
    return (0 until adapter!!.count).map {
        when (val row = adapter!!.getItem(it)) {
            is HeaderItem -> row.title
            is FixItem -> row.title
            is ChartItem -> row.data.let { d -> "${d["year"]} ${d["make"]} ${d["model"]}: ${d["frequency"]}" }
            else -> row.javaClass.simpleName
        }
    }
}

/** The server stand-in and the scan tools an emissions test opens, stopped and closed after it. */
abstract class EmissionsJobTest {
    internal val server = ServerStandIn()

    internal val tools = ArrayList<ScanTool>()

    @After
    fun stop() {
        tools.forEach { it.close() }
        server.stop()
    }
}
