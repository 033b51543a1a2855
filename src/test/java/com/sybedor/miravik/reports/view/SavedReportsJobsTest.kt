/*
 * Tests the saved-reports list and the repair-report screen. Most tests first make an anonymous
 * user through AppContainer's authentication repository and upload one RepairReport through the
 * repair report repository, then open ReportsActivity from the Scan tab's tile. Compose nodes are
 * matched by text, and started activities are read one at a time with nextStarted.
 * LegacyReportDeleteTest covers deleting a CSV log stored as a file. @After signs the user out of
 * FirebaseAuth, and in SavedReportsJobsTest it also stops the server object.
 */
package com.sybedor.miravik.reports.view

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.miravik.reports.AppContainer
import com.google.firebase.auth.FirebaseAuth
import com.sybedor.miravik.MainActivity
import com.sybedor.miravik.R
import com.sybedor.miravik.activities.scan.ReportActivity
import com.sybedor.miravik.activities.scan.reportRows
import com.sybedor.miravik.activities.scan.signedInUser
import com.sybedor.miravik.reports.common.ReportRepository
import com.sybedor.miravik.reports.model.Report
import com.sybedor.miravik.reports.model.repair_report.RepairReport
import com.sybedor.miravik.vehicle.VehicleSettings
import extras.ExtraKeys
import com.sybedor.miravik.signin.view.SignInActivity
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import kotlinx.datetime.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import server.ServerStandIn
import testing.awaitOnMainLooper
import testing.idleUntil
import testing.forgetFileProviderRoots
import testing.startedApp
import testing.tapOnHome

/**
 * Saved reports: the Scan tab's "Saved Reports" tile opens the list of the signed-in
 * user's reports from the database; a row opens, a swipe deletes, "New" asks for a repair report,
 * and the repair report screen takes the user through the EULA to the report request.
 */
@RunWith(AndroidJUnit4::class)
class SavedReportsJobsTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Only the last test starts the server; signOut stops it after every test.
     */
    private val server = ServerStandIn()

    @After
    fun signOut() {
        FirebaseAuth.getInstance().signOut()
        server.stop()
    }

    /** A new anonymous user, signed in as the app signs one in, with one repair report saved through the app's repository; its id. */
    private fun anonymousUserWithARepairReport(): String {
        // Signing out first makes signInAnonymously create a new anonymous user rather than reuse
        // one.
        startedApp()
        FirebaseAuth.getInstance().signOut()
        // Stays null until signInAnonymously returns inside the coroutine on the main dispatcher.
        // The wait below ends only once it is set.
        val signedIn = AtomicReference<Boolean>()
        CoroutineScope(Dispatchers.Main).launch {
            AppContainer.getAuthenticationRepository().signInAnonymously()
            signedIn.set(true)
        }
        idleUntil("the sign-in") { signedIn.get() != null }
        // The report is built with an empty id, and the id returned is the one the repository's
        // callback reports.
        return upload(AppContainer.getRepairReportRepository(),
            RepairReport(
                id = "", year = 2013, make = "FORD", model = "F-150", engine = "3.5L",
                date = Instant.parse("2026-03-01T10:00:00Z"), vin = "1FTFW1ET9DFC10312",
                odometer = 84000.0, system = "ECM", dateString = "03/01/2026", troubleCode = "P0420"
            ))
    }

    /**
     * A null id from the callback is stored as "failed", so the wait still ends on a failed upload
     * and the caller gets "failed" back.
     */
    private fun <T : Report> upload(repository: ReportRepository<T>, report: T): String {
        val id = AtomicReference<String>()
        repository.uploadJavaWrapper(report) { id.set(it ?: "failed") }
        idleUntil("the upload") { id.get() != null }
        return id.get()
    }

    /** Taps the Scan tab's "Saved Reports" tile and returns the intent it starts. */
    private fun tapSavedReportsTile(): Intent =
        tapOnHome(0, R.id.saved_reports_layout).also { assertEquals(ReportsActivity::class.java.name, it.component!!.className) }

    /**
     * Waits up to 15 000 ms for at least one node with exactly this text.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * ShadowActivity hands out each recorded started intent once, so every call takes the next
     * one. It returns null when none is left.
     */
    private fun <A : Activity> nextStarted(scenario: ActivityScenario<A>): Intent? {
        var started: Intent? = null
        scenario.onActivity { started = shadowOf(it).nextStartedActivity }
        return started
    }

    @Test
    fun savedReportsListsTheUsersRepairReportUnderItsSection() {
        anonymousUserWithARepairReport()
        ActivityScenario.launch<ReportsActivity>(tapSavedReportsTile()).use {
            waitForText("2013 Ford F-150 - P0420")
            // Both section headings show: the repair section holds the report and the scans
            // section shows its empty text.
            compose.onNodeWithText("Repair Reports").assertExists()
            compose.onNodeWithText("No Saved Scans Found").assertExists()
            compose.onNodeWithText(" - 1FTFW1ET9DFC10312", substring = true).assertExists()
        }
    }

    @Test
    fun aTappedRepairReportOpensTheReportScreenAndASwipedOneIsDeletedFromTheAccount() {
        val id = anonymousUserWithARepairReport()
        val intent = tapSavedReportsTile()
        ActivityScenario.launch<ReportsActivity>(intent).use { scenario ->
            waitForText("2013 Ford F-150 - P0420")
            compose.onNodeWithText("2013 Ford F-150 - P0420").performClick()
            compose.waitForIdle()
            val open = nextStarted(scenario)!!
            assertEquals(ReportActivity::class.java.name, open.component!!.className)
            // The report screen gets the uploaded report's id, code and VIN as extras.
            assertEquals(id, open.getStringExtra("PASSED_ID"))
            assertEquals("P0420", open.getStringExtra("PASSED_TROUBLE_CODE"))
            assertEquals("1FTFW1ET9DFC10312", open.getStringExtra("PASSED_VIN"))
            // The default is true, so this passes only if the list puts false explicitly, opening
            // the existing report without uploading it again.
            assertFalse(open.getBooleanExtra(ExtraKeys.uploadKey(), true))

            compose.onNodeWithText("2013 Ford F-150 - P0420").performTouchInput { swipeLeft() }
            // the revealed action, through its click action (as a screen reader takes it)
            compose.onNodeWithText("Delete").performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText("Delete this report?").assertExists()
            // In the delete dialog the confirming button's text is "Save".
            compose.onNodeWithText("Save").performClick()
            waitForText("No Repair Reports Found")
        }
        // Opened again, the list is read afresh from the database.
        ActivityScenario.launch<ReportsActivity>(intent).use {
            // The second launch of the same intent must also show the empty text, so the deletion
            // reached the stored data.
            waitForText("No Repair Reports Found")
            assertTrue(compose.onAllNodesWithText("2013 Ford F-150 - P0420").fetchSemanticsNodes().isEmpty())
        }
    }

    /** A live data log as earlier versions of the app kept it, a CSV file named after the VIN and time. */
    @Test
    fun aLegacyLiveDataLogIsListedAndSharedAsItsCsvFile() {
        forgetFileProviderRoots()
        anonymousUserWithARepairReport()
        // A CSV file named with a VIN, an underscore and a number is written into filesDir; the
        // list then shows an entry starting "2013 Ford".
        java.io.File(startedApp().filesDir, "1FTFW1ET9DFC10312_1772440200000.csv").writeText("Time,Engine RPM\n0,812\n1,1650\n")
        ActivityScenario.launch<ReportsActivity>(tapSavedReportsTile()).use { scenario ->
            waitForText("2013 Ford")
            compose.onNodeWithText("2013 Ford").performClick()
            var chooser: Intent? = null
            // The condition takes the next started intent each time it runs and holds onto the
            // first one found.
            idleUntil("the share sheet") {
                chooser = nextStarted(scenario)
                chooser != null
            }
            assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
            val share = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, share.action)
            // The share's MIME type is checked as "text/html", exactly as the app sets it.
            assertEquals("text/html", share.type)
            val csv = share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
            // The URI string is the failure message, so a wrong name shows up in the report.
            assertTrue(csv.toString(), csv.lastPathSegment!!.startsWith("BDDataLog_1FTFW1ET9DFC10312_"))
            // the file behind the URI, under the cache root of the app's FileProvider
            assertEquals("/cache/", csv.path!!.substring(0, 7))
            // "/cache/" is 7 characters, so substring(7) leaves the path below the cache root and
            // the file is read from cacheDir.
            val text = java.io.File(startedApp().cacheDir, csv.path!!.substring(7)).readText()
            assertEquals("Time,Engine RPM\n0,812\n1,1650\n", text)
        }
    }

    @Test
    fun newRepairReportAcceptsOnlyAValidVinAndOpensTheReportToBeUploaded() {
        anonymousUserWithARepairReport()
        ActivityScenario.launch<ReportsActivity>(tapSavedReportsTile()).use { scenario ->
            waitForText("Repair Reports")
            compose.onNodeWithText("New").performClick()
            val fields = compose.onAllNodes(hasSetTextAction())
            // "1ftfw1et9" is 9 characters, too short for a VIN, so Confirm must start nothing.
            fields[0].performTextInput("1ftfw1et9")
            fields[1].performTextInput("p0420")
            compose.onNodeWithText("Confirm").performClick()
            compose.waitForIdle()
            assertNull(nextStarted(scenario))

            // Adding to the same field makes 17 characters. The extras hold it and the code in
            // upper case, so the input was upper-cased.
            fields[0].performTextInput("dfc10312")
            compose.onNodeWithText("Confirm").performClick()
            compose.waitForIdle()
            val open = nextStarted(scenario)!!
            assertEquals(ReportActivity::class.java.name, open.component!!.className)
            assertEquals("1FTFW1ET9DFC10312", open.getStringExtra("PASSED_VIN"))
            assertEquals("P0420", open.getStringExtra("PASSED_TROUBLE_CODE"))
            // A new report opens with the upload flag set, unlike one opened from the list.
            assertTrue(open.getBooleanExtra(ExtraKeys.uploadKey(), false))
        }
    }

    @Test
    fun anAnonymousUsersReportsMoveToTheAccountTheySignInTo() {
        val app = startedApp()
        val auth = FirebaseAuth.getInstance()
        val email = "owner.${UUID.randomUUID()}@mail.example"
        auth.signOut()
        // Creating the user signs it in, so auth.uid is the account's uid at this point.
        auth.createUserWithEmailAndPassword(email, "first-secret")
        val accountUid = auth.uid!!
        // The helper signs out and signs in anonymously, so the report is uploaded under a
        // different uid, which the next line checks.
        val anonymousReport = anonymousUserWithARepairReport()
        assertTrue(auth.uid != accountUid)

        ActivityScenario.launch<SignInActivity>(Intent(app, SignInActivity::class.java)).use { scenario ->
            compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size >= 2 }
            compose.onAllNodes(hasSetTextAction())[0].performTextInput(email)
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("first-secret")
            compose.onNode(hasText("Sign In") and hasClickAction()).performClick()
            var next: Intent? = null
            // Any started intent counts as the end of sign-in; after it the Firebase user must be
            // the account.
            idleUntil("the sign-in") {
                next = nextStarted(scenario)
                next != null
            }
            assertEquals(accountUid, auth.uid)
        }
        ActivityScenario.launch<ReportsActivity>(tapSavedReportsTile()).use { scenario ->
            waitForText("2013 Ford F-150 - P0420")
            compose.onNodeWithText("2013 Ford F-150 - P0420").performClick()
            compose.waitForIdle()
            // the report now lives under the account, with an id of its own
            assertTrue(nextStarted(scenario)!!.getStringExtra("PASSED_ID") != anonymousReport)
        }
    }

    @Test
    fun aRepairReportForACodeTheServiceHasNoReportForShowsTheAppsOwnDefinition() {
        // The server is started before signedInUser and before the report screen loads its data.
        server.start()
        startedApp()
        signedInUser()
        // Marking the EULA as accepted lets the report screen go straight to the report rows.
        VehicleSettings.getInstance().setEulaAccepted(true)
        // as ReportsActivity opens a report asked for with "New"
        val intent = Intent(startedApp(), ReportActivity::class.java)
            .putExtra("PASSED_TROUBLE_CODE", "P1000").putExtra("PASSED_VIN", "1FTFW1ET9DFC10312")
            .putExtra(ExtraKeys.uploadKey(), true)
        ActivityScenario.launch<ReportActivity>(intent).use { scenario ->
            lateinit var report: ReportActivity
            // onActivity runs its block at once, so report is set before it is read below.
            scenario.onActivity { report = it }
            // the definition from the app's own Ford code table
            assertEquals(listOf("Code Definition", "OBD Systems Readiness Test Not Complete", "Report Your Own Fix", "ReportOwnFixItem"),
                reportRows(report))
        }
    }
}

/**
 * A legacy report is a file of its own, and a swipe that deletes the report deletes the file. In a
 * JVM of its own, as the app makes its report store once, for the first application it sees.
 */
@RunWith(AndroidJUnit4::class)
class LegacyReportDeleteTest {

    /**
     * Like the class above, each step is driven through the Compose content of the launched
     * ReportsActivity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun signOut() {
        FirebaseAuth.getInstance().signOut()
    }

    @Test
    fun aSwipedLegacyLiveDataLogIsDeletedWithItsFile() {
        startedApp()
        // An anonymous user is signed in before the list opens.
        awaitOnMainLooper { AppContainer.getAuthenticationRepository().signInAnonymously() }
        // The file's name and content match those of the legacy log test above, and the list shows
        // it as "2013 Ford".
        val logFile = java.io.File(startedApp().filesDir, "1FTFW1ET9DFC10312_1772440200000.csv")
        logFile.writeText("Time,Engine RPM\n0,812\n1,1650\n")
        ActivityScenario.launch<ReportsActivity>(tapOnHome(0, R.id.saved_reports_layout)).use {
            compose.waitUntil(15_000) { compose.onAllNodesWithText("2013 Ford").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("2013 Ford").performTouchInput { swipeLeft() }
            compose.onNodeWithText("Delete").performSemanticsAction(SemanticsActions.OnClick)
            // "Save" is the confirming button of the delete dialog.
            compose.onNodeWithText("Save").performClick()
            compose.waitForIdle()
            // The test passes only once the swipe-and-confirm has removed the CSV file from
            // filesDir.
            idleUntil("the log's file deleted") { !logFile.exists() }
        }
    }
}
