/*
 * Drives the trouble-code scan end to end through a ScanTool built from a VehicleProfile whose
 * engine module holds one stored and one pending code. Each test starts the test server, registers
 * the tool in `tools`, taps a Scan tab tile to get the intent, builds TroubleCodesActivity from
 * it, picks the CEL-only scan choice and waits on named dialogs, since the scan runs
 * asynchronously. The first test follows the saved scan through the database, the shared PDF and
 * Saved Reports. The second opens the launcher intent mid-scan. The third follows a code row into
 * its repair report past the EULA.
 */
package com.sybedor.miravik.activities.scan

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.firebase.auth.FirebaseAuth
import com.sybedor.core.interfaces.IEnhancedModule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sybedor.miravik.MainActivity
import com.sybedor.miravik.R
import com.sybedor.miravik.reports.view.ReportsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import sensor.VehicleProfile
import testing.idleUntil

/**
 * The Read Codes tile scans the sensor's codes; after the odometer entry the scan is
 * saved with its health check, shared as the health check's PDF, and re-opened from Saved Reports;
 * a push notification opened while the scan runs brings the trouble codes back.
 */
@RunWith(AndroidJUnit4::class)
class ReadCodesJobTest : EmissionsJobTest() {

    /**
     * Compose rule with no activity of its own, so ReportsActivity can be launched through
     * ActivityScenario and its Compose nodes still queried.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun readCodesListsTheCodesThenSavesSharesAndReopensTheScan() {
        // The server must run before the scan starts, because the health check link and saved
        // reports come from it.
        server.start()
        // The catalyst monitor is marked not complete; the first argument is the VIN the scan
        // reports and PDFs print.
        val car = VehicleProfile("1FTFW1ET9DFC10312", 6).monitor(VehicleProfile.Monitor.CATALYST, false)
        // The ECM answers on the listed request and response IDs, with one stored code and one
        // pending code, the two the scan later lists.
        car.obdModule("ECM", "7E0", "7E8").stored("P0420").pending("P0171")
        val scanTool = ScanTool(car)
        // Adding the tool to the shared `tools` list lets the base class reach it.
        tools += scanTool
        // The uid is kept because the saved scan is looked up under this user.
        val uid = signedInUser()
        wifiOn()

        // A CEL scan lists the codes, then asks for the odometer
        val opened = scanTool.tap(R.id.scan_read_codes_layout)
        // The default is true, so this passes only when the tile put CLEAR_MODE into the intent
        // and set it to false; a missing extra fails it.
        assertFalse(opened.getBooleanExtra("CLEAR_MODE", true))
        val activity = Robolectric.buildActivity(TroubleCodesActivity::class.java, opened).setup().get()
        // The scan choice is a DialogFragment found by tag, so the test waits until it is both
        // added and showing before clicking.
        idleUntil("the scan choice") { dialogOf(activity, "SCAN_CHOICE")?.isShowing == true }
        dialogOf(activity, "SCAN_CHOICE")!!.findViewById<Button>(R.id.optButton1)!!.performClick() // CEL only
        // The odometer dialog appears only once the scan has read the codes, so by now the code
        // list is filled.
        idleUntil("the odometer dialog") { dialogOf(activity, "Odometer Dialog")?.isShowing == true }
        // A stored code is grouped as "Confirmed Code" and a pending one as "Pending Code", with
        // the confirmed group first.
        assertEquals(listOf("Confirmed Code [P0420]", "Pending Code [P0171]"), codeGroups(activity))

        // The odometer entry saves the scan and links the health check the server logged
        val odometer = dialogOf(activity, "Odometer Dialog")!!
        // Typing the odometer and pressing OK is what triggers the save; nothing is written before
        // this.
        odometer.findViewById<EditText>(R.id.odometerEditText)!!.setText("84000")
        odometer.findViewById<Button>(R.id.buttonOK)!!.performClick()
        // singleOrNull gives null for zero or several saved scans, so the wait also keeps going if
        // the scan was saved twice.
        idleUntil("the linked health check") {
            savedReports("scans", uid).singleOrNull()?.child("value/healthCheckId")?.value != null
        }
        shadowOf(Looper.getMainLooper()).idle() // the database's change reaches the app's listener
        // single() throws if a second scan appeared after the wait.
        val healthCheck = savedReports("scans", uid).single().child("value/healthCheckId").value as String
        // The message is the value itself, so a failure shows the link that was stored; it must
        // start with the server's base URL plus "healthCheck/".
        assertTrue(healthCheck, healthCheck.startsWith(server.baseUrl() + "healthCheck/"))

        // Sharing sends the health check's PDF
        shadowOf(activity).clickMenuItem(R.id.action_share)
        // awaitShare returns the share intent once it is sent, and pdfText reads the text of the
        // PDF it carries.
        val pdf = pdfText(awaitShare(activity))
        // The PDF must name the health check for the VIN and include the stored code.
        assertTrue(pdf, pdf.contains("Health check 1FTFW1ET9DFC10312") && pdf.contains("P0420"))

        // Saved Reports re-opens the scan read-only with its codes
        ActivityScenario.launch<ReportsActivity>(scanTool.tap(R.id.saved_reports_layout)).use { reports ->
            compose.waitUntil(15_000) { compose.onAllNodesWithText("2013 Ford").fetchSemanticsNodes().isNotEmpty() }
            // The vehicle's row in Saved Reports appears only after the reports load, hence the
            // waitUntil above with its 15-second limit.
            compose.onNodeWithText("2013 Ford").performClick()
            compose.waitForIdle()
            var saved: Intent? = null
            // The started intent is read inside onActivity, which runs on the main thread, and is
            // copied out through a var declared outside the lambda.
            reports.onActivity { saved = shadowOf(it).nextStartedActivity }
            // The reopened screen is built from the intent Saved Reports started, not from the
            // tile's intent.
            val reopened = Robolectric.buildActivity(TroubleCodesActivity::class.java, saved).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            // A saved scan opens without the scan choice dialog, and the scanner button is hidden,
            // so the scan cannot be rerun from here.
            assertEquals(null, dialogOf(reopened, "SCAN_CHOICE"))
            assertEquals(View.INVISIBLE, reopened.findViewById<View>(R.id.scanner_button)!!.visibility)
            // The reopened scan shows the same two code groups in the same order as the live scan.
            assertEquals(listOf("Confirmed Code [P0420]", "Pending Code [P0171]"), codeGroups(reopened))
        }
    }

    @Test
    fun aPushNotificationOpenedDuringTheScanReopensTheTroubleCodes() {
        server.start()
        // No monitor is set and no user is signed in, because this test only follows which screens
        // get opened.
        val car = VehicleProfile("1FTFW1ET9DFC10312", 6)
        car.obdModule("ECM", "7E0", "7E8").stored("P0420")
        val scanTool = ScanTool(car)
        tools += scanTool
        // The same tile intent as the first test, used directly without checking CLEAR_MODE.
        val activity = Robolectric.buildActivity(TroubleCodesActivity::class.java, scanTool.tap(R.id.scan_read_codes_layout)).setup().get()
        idleUntil("the scan choice") { dialogOf(activity, "SCAN_CHOICE")?.isShowing == true }
        dialogOf(activity, "SCAN_CHOICE")!!.findViewById<Button>(R.id.optButton1)!!.performClick() // CEL only

        // while the scan runs, the user taps a push notification: the app opens with its topic
        val app = activity.application
        // The launcher intent carries a "topic" extra holding a JSON payload, the way a tapped
        // push notification reaches the app.
        val push = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("topic", "{\"id\":41,\"post_id\":7}")
        // MainActivity is built while the scan is still running in the other activity.
        val main = Robolectric.buildActivity(MainActivity::class.java, push).setup().get()
        // The scan still reaches its odometer dialog, so opening MainActivity did not stop it.
        idleUntil("the odometer dialog") { dialogOf(activity, "Odometer Dialog")?.isShowing == true }
        // generateSequence stops at the first null, so this drains every activity MainActivity
        // started, in order, as class names.
        val opened = generateSequence { shadowOf(main).nextStartedActivity }.map { it.component?.className }.toList()
        // The list is the failure message, so a miss shows what was started instead.
        assertTrue(opened.toString(), TroubleCodesActivity::class.java.name in opened)
    }

    /** A listed code's row opens its repair report, which a new user gets once the EULA is accepted. */
    @Test
    fun aListedCodesRowOpensItsRepairReportAfterTheEula() {
        server.start()
        val car = VehicleProfile("1FTFW1ET9DFC10312", 6)
        car.obdModule("ECM", "7E0", "7E8").stored("P0420")
        val scanTool = ScanTool(car)
        tools += scanTool
        // A signed-in user is needed for the saved scan and for the EULA prompt the report shows.
        signedInUser()

        val codes = Robolectric.buildActivity(TroubleCodesActivity::class.java, scanTool.tap(R.id.scan_read_codes_layout)).setup().get()
        idleUntil("the scan choice") { dialogOf(codes, "SCAN_CHOICE")?.isShowing == true }
        dialogOf(codes, "SCAN_CHOICE")!!.findViewById<Button>(R.id.optButton1)!!.performClick() // CEL only
        idleUntil("the odometer dialog") { dialogOf(codes, "Odometer Dialog")?.isShowing == true }
        val odometer = dialogOf(codes, "Odometer Dialog")!!
        odometer.findViewById<EditText>(R.id.odometerEditText)!!.setText("84000")
        // Pressing OK without waiting for the save is enough here, since only the code list is
        // used afterwards.
        odometer.findViewById<Button>(R.id.buttonOK)!!.performClick()
        val list = codes.findViewById<ExpandableListView>(R.id.expandable_list_view)
        // first() throws if no module group lists the code; each group is cast to IEnhancedModule
        // to read its codeList.
        val group = (0 until list.expandableListAdapter.groupCount).first { (list.expandableListAdapter.getGroup(it) as IEnhancedModule).codeList.contains("P0420") }
        // Clears the activities already started so that the next read returns only the one the row
        // opens.
        while (shadowOf(codes).nextStartedActivity != null) continue
        // getChildView builds the group's first child row on demand, so the click works without a
        // laid-out list.
        list.expandableListAdapter.getChildView(group, 0, false, null, list).findViewById<View>(R.id.value_decode_group).performClick()
        val opened = shadowOf(codes).nextStartedActivity
        assertEquals(ReportActivity::class.java.name, opened.component!!.className)

        // The report is launched from the captured intent, and everything that touches it runs
        // inside onActivity.
        ActivityScenario.launch<ReportActivity>(opened).use { scenario ->
            shadowOf(Looper.getMainLooper()).idle()
            var eula: Intent? = null
            scenario.onActivity { report ->
                val ask = report.supportFragmentManager.findFragmentByTag("SHOW_EULA") as DialogFragment
                (ask.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                shadowOf(Looper.getMainLooper()).idle()
                // The positive button starts EulaActivity for a result; its intent is kept so the
                // result can be matched to it.
                eula = shadowOf(report).nextStartedActivityForResult.intent
            }
            // Accepting in the EULA screen is not enough on its own, because the result has to be
            // fed back to the report below.
            ActivityScenario.launch<EulaActivity>(eula).use { it.onActivity { e -> e.findViewById<View>(R.id.accept_eula).performClick() } }
            // receiveResult delivers RESULT_OK for the EULA intent, as if EulaActivity had
            // returned, which unlocks the report.
            scenario.onActivity { shadowOf(it).receiveResult(eula, Activity.RESULT_OK, Intent()) }
            lateinit var report: ReportActivity
            scenario.onActivity { report = it }
            // The full row sequence, including the item type names at the start and end, so added
            // or reordered rows fail the test.
            assertEquals(listOf("ReportItem", "Code Definition", "Catalyst System Efficiency Below Threshold (Bank 1)",
                "Fix frequency", "2013 Ford : Common", "3 Possible Causes",
                "The catalytic converter no longer stores enough oxygen to clean the exhaust.",
                "The downstream oxygen sensor reads wrongly, so a working converter looks worn.",
                "An exhaust leak ahead of the downstream oxygen sensor lets in outside air.",
                "Top Reported Fix", "REPLACED CATALYTIC CONVERTER", "1 Frequently Reported Fix", "REPLACED DOWNSTREAM OXYGEN SENSOR",
                "1 Other Reported Fix", "REPAIRED EXHAUST LEAK", "Report Your Own Fix", "ReportOwnFixItem"), reportRows(report))
        }
        FirebaseAuth.getInstance().signOut() // the next test's user starts without this one's saved scan
    }
}
