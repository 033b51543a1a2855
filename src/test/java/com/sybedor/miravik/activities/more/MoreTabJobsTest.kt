/*
 * Each test reaches a More-tab screen the way a user does, through a tap on the home screen's More
 * tab, and gets the intent that the tap starts. It then launches that intent in its own
 * ActivityScenario and checks what the screen shows or starts. The server object answers requests
 * only after start() and is stopped after every test. Several tests therefore run a screen once
 * with no answer, to see its failure dialog or notice, and once more after start(). Helpers
 * collect shown texts, find dialog fragments by tag, and poll a WebView until it has loaded a URL.
 */
package com.sybedor.miravik.activities.more

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sybedor.miravik.MainActivity
import com.sybedor.miravik.R
import com.sybedor.miravik.TipsDialog
import com.sybedor.miravik.activities.scan.SmogCheckActivity
import com.sybedor.miravik.utils.FileLogger
import com.sybedor.miravik.utils.LogKeys
import com.sybedor.miravik.utils.LvmLogger
import com.sybedor.miravik.utils.Utils
import com.sybedor.miravik.vehicle.BDPid
import com.sybedor.miravik.vehicle.VehicleManager
import com.sybedor.miravik.vehicle.VehicleSettings
import java.io.File
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.ServerStandIn
import testing.idleUntil
import testing.forgetFileProviderRoots
import testing.startedApp
import testing.tapOnHome

/**
 * The More tab's jobs as the user reaches them: MainActivity from the launcher, the More tab of its
 * bottom navigation, a tap on the row, then the screen that row starts.
 */
@RunWith(AndroidJUnit4::class)
class MoreTabJobsTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own server object, and
     * stopServer runs after each test.
     */
    private val server = ServerStandIn()

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * Runs everything queued on the main looper now, for clicks whose effects are posted rather
     * than done at once.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Taps [rowId] on the More tab of the launched MainActivity and returns the intent it starts. */
    private fun tapMoreRow(rowId: Int): Intent = tapOnHome(2, rowId)

    /**
     * Collects text depth-first from every TextView under the view; buttons and edit fields are
     * TextViews, so their text counts too, while other leaf views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun shownTexts(activity: Activity) = texts(activity.window.decorView)

    /**
     * onActivity runs the block on the main thread and returns only after it has run, so variables
     * it sets can be read right after the call.
     */
    private fun <A : Activity> onActivity(scenario: ActivityScenario<A>, block: (A) -> Unit) {
        scenario.onActivity { block(it) }
    }

    /**
     * Gives false when no fragment has the tag, when it has no dialog, or when the dialog is not
     * showing; a fragment of another type under the tag would throw on the cast.
     */
    private fun dialogShown(activity: FragmentActivity, tag: String) =
        (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog?.isShowing == true

    /** The page the screen's WebView [id] loads once the screen's certificate check has passed. */
    private fun <A : Activity> loadedPage(scenario: ActivityScenario<A>, id: Int): String {
        var url: String? = null
        // Each poll reads the WebView's last loaded URL on the main thread; the URL stays null
        // while nothing has loaded or the view is absent.
        idleUntil("the certificate check") {
            onActivity(scenario) { activity -> url = activity.findViewById<WebView>(id)?.let { shadowOf(it).lastLoadedUrl } }
            url != null
        }
        // idleUntil returns only once url is non-null, so the assertion cannot fail here.
        return url!!
    }

    @Test
    fun userManualRowLoadsTheManualOnceItsHostPassesTheCertificateCheckAndShowsTheNoticeWhenUnreachable() {
        val intent = tapMoreRow(R.id.get_started_item)
        assertEquals(GetStartedActivity::class.java.name, intent.component!!.className)
        ActivityScenario.launch<GetStartedActivity>(intent).use { scenario ->
            val notice = startedApp().getString(R.string.cert_error)
            var shown = false
            idleUntil("the certificate check") {
                onActivity(scenario) { shown = shownTexts(it).contains(notice) }
                shown
            }
        }
        // Starting the server before the second launch lets the same intent reach the manual page.
        server.start()
        ActivityScenario.launch<GetStartedActivity>(intent).use { scenario ->
            assertEquals("https://shop.example/UserManual", loadedPage(scenario, R.id.webview))
        }
    }

    @Test
    fun orderSensorRowShowsThePriceListAndTellsTheUserWhereToOrderWhenItCantBeHad() {
        val intent = tapMoreRow(R.id.order_sensor_item)
        assertEquals(OrderSensorActivity::class.java.name, intent.component!!.className)
        // no server answers: the empty answer is no price list
        ActivityScenario.launch<OrderSensorActivity>(intent).use { scenario ->
            var failed = false
            // With no answer, the screen must show the dialog tagged "failedURL".
            idleUntil("the price request") {
                onActivity(scenario) { failed = dialogShown(it, "failedURL") }
                failed
            }
        }
        server.start()
        ActivityScenario.launch<OrderSensorActivity>(intent).use { scenario ->
            var price = emptyList<String>()
            // The three price fields are read again on every poll, and the dollars field stays
            // empty until the price has arrived.
            idleUntil("the price list") {
                onActivity(scenario) { activity ->
                    price = listOf(R.id.dollars, R.id.cents, R.id.cents_instead_of_dot).map { activity.findViewById<TextView>(it).text.toString() }
                }
                price[0].isNotEmpty()
            }
            // the sensor's US dollar price, no currency named in the US
            assertEquals(listOf("$99", "95", ""), price)
            onActivity(scenario) { activity ->
                assertFalse(dialogShown(activity, "failedURL"))
                activity.findViewById<View>(R.id.bd_order_online).performClick()
                // The order-online button starts an activity that carries the store address in its
                // "URL" extra.
                assertEquals("https://www.store.example/InAppBDPurchase0", shadowOf(activity).nextStartedActivity.getStringExtra("URL"))
            }
        }
    }

    @Test
    fun supportEmailSendsTheTypedMessageWithDeviceInfoAndTheEncryptedLogAttached() {
        val app = startedApp()
        forgetFileProviderRoots()
        // A mail app is registered for mailto: to the support address, so that the screen's lookup
        // finds it and the e-mail intent targets its package.
        val mail = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.example.mail"
                name = "com.example.mail.Compose"
                applicationInfo = ApplicationInfo().apply { packageName = "com.example.mail" }
            }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example")), mail)

        val intent = tapMoreRow(R.id.support_item)
        assertEquals(SupportActivity::class.java.name, intent.component!!.className)
        // one entry longer than a record's two-byte length can count
        val longLine = "0123456789".repeat(7000)
        LvmLogger.logInfo(longLine)
        ActivityScenario.launch<SupportActivity>(intent).use { scenario ->
            idleUntil("the app's log on file") { (FileLogger.getEncryptedLogFile()?.length() ?: 0) > longLine.length }
            onActivity(scenario) { activity ->
                activity.findViewById<Button>(R.id.btn_contact_email).performClick()
                // The latest dialog is the message form that the e-mail button opened.
                val dialog = ShadowDialog.getLatestDialog()
                dialog.findViewById<EditText>(R.id.et_message).setText("Codes come back after clearing")
                dialog.findViewById<Button>(R.id.btn_send).performClick()

                val email = shadowOf(activity).nextStartedActivity
                // ACTION_SEND_MULTIPLE is the action whose EXTRA_STREAM carries a list of
                // attachments.
                assertEquals(Intent.ACTION_SEND_MULTIPLE, email.action)
                assertEquals("com.example.mail", email.component!!.packageName)
                assertEquals(listOf("support@mail.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
                val body = email.getStringExtra(Intent.EXTRA_TEXT)!!
                // The body starts with the typed message and a blank line, followed by device
                // information that includes the sensor firmware line.
                assertTrue(body, body.startsWith("Codes come back after clearing\n\n"))
                assertTrue(body, body.contains("Sensor F/W Version: "))
                val attached = email.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
                // Exactly one attachment is expected, and it is matched by its file name.
                assertEquals(listOf("bd_encr_log.bdlog.gz"), attached.map { it.lastPathSegment })

                // The attached log is the encrypted one: gzip of 0xBD-marked records, each
                // AES/CBC under the app's log key, holding the app's log lines.
                val log = GZIPInputStream(File(activity.cacheDir, "bd_encr_log.bdlog.gz").inputStream()).readBytes()
                assertEquals(0xBD, log[0].toInt() and 0xFF)
                // A record is one 0xBD mark, a big-endian two-byte length, then that many cipher
                // bytes; for example, the bytes 0x01 0x20 give (1 shl 8) or 32 = 288.
                val length = ((log[1].toInt() and 0xFF) shl 8) or (log[2].toInt() and 0xFF)
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                // After doFinal, a Cipher returns to its initialised state with the same key and
                // IV, so the loop below reuses it for every record.
                cipher.init(Cipher.DECRYPT_MODE,
                    SecretKeySpec(Utils.hexStringToByteArray(LogKeys.getKey()), "AES"),
                    IvParameterSpec(Utils.hexStringToByteArray(LogKeys.getIv())))
                val firstLine = String(cipher.doFinal(log, 3, length)).lineSequence().first()
                // The first line must be a date, a time with milliseconds, a bracketed word tag,
                // and then the message.
                assertTrue(firstLine, firstLine.matches(Regex("\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\[\\w+] .+")))
                // Reading the raw bytes as Latin-1 maps every byte to a character, so the message
                // missing from that text shows it is not stored in the clear.
                assertFalse(String(log, Charsets.ISO_8859_1).contains(firstLine.substringAfter("] ")))
                // Each record's length leads to the next record's mark, and the long entry is whole.
                var plain = ""
                var at = 0
                while (at < log.size) {
                    assertEquals(0xBD, log[at].toInt() and 0xFF)
                    // Each record's length is read from its own header, so a wrong length lands on
                    // a byte that is not a mark and fails the assertion above.
                    val size = ((log[at + 1].toInt() and 0xFF) shl 8) or (log[at + 2].toInt() and 0xFF)
                    plain += String(cipher.doFinal(log, at + 3, size))
                    at += 3 + size
                }
                // The walk must end exactly at the end of the data, so no record runs past it or
                // leaves trailing bytes.
                assertEquals(log.size, at)
                // The plaintext of all records joined together must hold the long entry whole.
                assertTrue(plain.contains(longLine))
            }
        }
    }

    @Test
    fun supportPhoneOpensTheDialerWithTheSupportNumber() {
        val intent = tapMoreRow(R.id.support_item)
        ActivityScenario.launch<SupportActivity>(intent).use { scenario ->
            onActivity(scenario) { activity ->
                activity.findViewById<Button>(R.id.btn_contact_phone).performClick()
                val dial = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_DIAL, dial.action)
                // The dialer's data must equal the support_phone resource parsed as a Uri, so the
                // number is taken from resources.
                assertEquals(Uri.parse(activity.getString(R.string.support_phone)), dial.data)
            }
        }
    }

    @Test
    fun rateNowShowsTheAfterPairNoticeToANeverPairedUserThenOpensTheReviewPage() {
        val intent = tapMoreRow(R.id.rate_review_item)
        assertEquals(RateAndReviewActivity::class.java.name, intent.component!!.className)
        // A fresh app state has never paired a sensor, which is the case this test needs.
        assertTrue(VehicleSettings.getInstance().isNeverPaired)
        ActivityScenario.launch<RateAndReviewActivity>(intent).use { scenario ->
            onActivity(scenario) { activity ->
                activity.findViewById<View>(R.id.rate_now_layout).performClick()
                // Idling commits the dialog fragment that the click posted.
                idle()
                // No activity has started yet, because the notice comes before the review page.
                assertNull(shadowOf(activity).nextStartedActivity)
                val notice = (activity.supportFragmentManager.findFragmentByTag("MIL") as DialogFragment).dialog as androidx.appcompat.app.AlertDialog?
                    ?: error("no notice")
                // Only the notice's positive button goes on to open the review page.
                notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                idle()
                val review = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, review.action)
                assertEquals("https://obd2.scanapp.example/ScanApp", review.dataString)
            }
        }
    }

    @Test
    fun settingsShowTheStoredChoicesAndWriteTheUsersChanges() {
        val intent = tapMoreRow(R.id.settings_item)
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        val settings = VehicleSettings.getInstance()
        // The stored choices are read before the screen opens, so the assertions hold whatever the
        // defaults are.
        val tips = settings.shouldShowTips()
        val metric = settings.isActiveUnits
        ActivityScenario.launch<SettingsActivity>(intent).use { scenario ->
            onActivity(scenario) { activity ->
                fun button(id: Int) = activity.findViewById<RadioButton>(id)
                // the stored choices are the ones shown
                assertTrue(button(if (tips) R.id.showTipsY else R.id.showTipsB).isChecked)
                assertFalse(button(if (tips) R.id.showTipsB else R.id.showTipsY).isChecked)
                assertTrue(button(if (metric) R.id.metricY else R.id.metricN).isChecked)

                // Clicking the opposite buttons writes to the settings at once, which the
                // assertions straight after the clicks require.
                button(if (tips) R.id.showTipsB else R.id.showTipsY).performClick()
                button(if (metric) R.id.metricN else R.id.metricY).performClick()
                button(R.id.keepScreenN).performClick()
                assertEquals(!tips, settings.shouldShowTips())
                assertEquals(!metric, settings.isActiveUnits)
                assertFalse(settings.isKeepScreenOn)
                // every PID with a choice of units follows the setting
                val pids = (VehicleManager.getOrCreateInstance().allPids as List<BDPid>).filter { it.supportsImperial() }
                assertTrue(pids.isNotEmpty())
                assertTrue(pids.all { it.isMetricInUse == !metric })
            }
        }
    }

    @Test
    fun privacyStatementFromSettingsLoadsThePageOnceItsHostPassesTheCertificateCheck() {
        server.start()
        ActivityScenario.launch<SettingsActivity>(tapMoreRow(R.id.settings_item)).use { settings ->
            var privacy: Intent? = null
            onActivity(settings) { activity ->
                (activity.findViewById<ViewGroup>(R.id.privacyStatementRG).getChildAt(0) as RadioButton).performClick()
                privacy = shadowOf(activity).nextStartedActivity
            }
            assertEquals(PrivacyStatementActivity::class.java.name, privacy!!.component!!.className)
            ActivityScenario.launch<PrivacyStatementActivity>(privacy).use { scenario ->
                assertEquals("https://www.scanapp.example/privacy-app", loadedPage(scenario, R.id.webView))
            }
        }
    }

    @Test
    fun licencesMenuItemOfSettingsShowsTheAcknowledgements() {
        ActivityScenario.launch<SettingsActivity>(tapMoreRow(R.id.settings_item)).use { settings ->
            var licences: Intent? = null
            onActivity(settings) { activity ->
                shadowOf(activity).clickMenuItem(R.id.licence_menu_item)
                licences = shadowOf(activity).nextStartedActivity
            }
            assertEquals(LicenseActivity::class.java.name, licences!!.component!!.className)
            ActivityScenario.launch<LicenseActivity>(licences).use { scenario ->
                onActivity(scenario) { assertTrue(shownTexts(it).contains("Open-source licences")) }
            }
        }
    }

    @Test
    fun aTipShowsOnceUntilTheUserResetsTipsInSettings() {
        val app = startedApp()
        // Smog Check's tip on opening (PidSources' tip ignores the shown-once flag)
        val smogCheck = Intent(app, SmogCheckActivity::class.java)
        // Each call launches a fresh SmogCheckActivity and idles so that the tip's fragment is
        // committed. It reports whether a TipsDialog is under "TIP", and the use block closes the
        // scenario before the next call.
        fun tipShown(): Boolean = ActivityScenario.launch<SmogCheckActivity>(smogCheck).use { scenario ->
            idle()
            var shown = false
            onActivity(scenario) { shown = it.supportFragmentManager.findFragmentByTag("TIP") is TipsDialog }
            shown
        }
        assertTrue(tipShown())
        // The second opening shows no tip, so the shown-once flag has been stored.
        assertFalse(tipShown())

        ActivityScenario.launch<SettingsActivity>(tapMoreRow(R.id.settings_item)).use { scenario ->
            onActivity(scenario) { it.findViewById<RadioButton>(R.id.tipsResetR).performClick() }
            idle()
        }
        // After the reset, the same screen shows its tip again.
        assertTrue(tipShown())
    }

    @Test
    fun firmwareOfAVersionTheUpdateServerNeverReleasedIsRefusedAsAnInvalidFile() {
        server.start()
        ActivityScenario.launch<UpdateFWActivity>(tapMoreRow(R.id.update_fw_item)).use { scenario ->
            onActivity(scenario) { activity ->
                // the version field shows after sixteen taps on the link image
                repeat(16) { activity.findViewById<View>(R.id.imgChangeLink).performClick() }
                // The typed version is sent to the update server, whose answer must raise the
                // "INVALID FILE" dialog.
                activity.findViewById<EditText>(R.id.editVersionNumber).setText("4.07")
                activity.findViewById<Button>(R.id.downloadButton).performClick()
            }
            var refused = false
            idleUntil("the server's answer") {
                onActivity(scenario) { refused = dialogShown(it, "INVALID FILE") }
                refused
            }
        }
    }

    @Test
    fun firmwareUpdateTellsAUserWhoNeverPairedASensorToConnectOneFirst() {
        startedApp()
        // With Bluetooth on, the dialog checked below comes from the never-paired state.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        assertTrue(VehicleSettings.getInstance().isNeverPaired)
        val intent = tapMoreRow(R.id.update_fw_item)
        assertEquals(UpdateFWActivity::class.java.name, intent.component!!.className)
        ActivityScenario.launch<UpdateFWActivity>(intent).use { scenario ->
            onActivity(scenario) { activity ->
                val start = activity.findViewById<Button>(R.id.startUpdateButton)
                assertTrue(start.isEnabled)
                start.performClick()
                idle()
                // The click must end at the "NO SENSOR EVER" dialog.
                assertTrue(dialogShown(activity, "NO SENSOR EVER"))
                // nothing was asked of the update server
                assertEquals(View.VISIBLE, start.visibility)
                assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.percentLabel).visibility)
            }
        }
    }

    @Test
    fun firmwareUpdateOpensForAPairedSensorWhoseNameItMayNotReadAndShowsTheVersionAsUnknown() {
        val app = startedApp()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // a sensor paired before, then the Nearby devices permission taken back in the settings;
        // as on a phone, its name can't be read without that permission
        val sensorAddress = "00:11:22:AA:BB:CC"
        // A stored MAC address makes the app treat this sensor as paired before.
        VehicleSettings.getInstance().setSensorMacAddress(sensorAddress)
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // The device's shadow throws SecurityException when its name is read, which together with
        // the denied permission means the screen must fall back to "Unknown".
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sensorAddress)).setShouldThrowSecurityExceptions(true)
        ActivityScenario.launch<UpdateFWActivity>(tapMoreRow(R.id.update_fw_item)).use { scenario ->
            onActivity(scenario) { activity ->
                assertEquals("Unknown", activity.findViewById<TextView>(R.id.textView2).text.toString())
            }
        }
    }
}
