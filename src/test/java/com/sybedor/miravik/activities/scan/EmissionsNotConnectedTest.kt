/*
 * Opens three emissions screens with no sensor connected and no server started, and expects each
 * to put up the NotConnected fragment. Freeze Frame and MIL Status show it as soon as they open.
 * Smog Check shows it only once its new-command menu item is clicked.
 */
package com.sybedor.miravik.activities.scan

import android.content.Intent
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sybedor.miravik.R
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import testing.startedApp

/** Without a sensor the emissions screens tell the user to connect instead of reading anything. */
@RunWith(AndroidJUnit4::class)
class EmissionsNotConnectedTest {

    private fun <T : FragmentActivity> open(type: Class<T>): T {
        val intent = Intent(ApplicationProvider.getApplicationContext(), type) // as ScanFragment builds it
        // The main looper is idled after setup so that fragments the screen posts while starting
        // are committed before the caller looks them up by tag.
        return Robolectric.buildActivity(type, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun screensOpenedWithoutASensorAskForAConnection() {
        startedApp()
        assertNotNull(open(FreezeFrameActivity::class.java).supportFragmentManager.findFragmentByTag("NotConnected"))
        assertNotNull(open(MilStatusActivity::class.java).supportFragmentManager.findFragmentByTag("NotConnected"))

        val smog = open(SmogCheckActivity::class.java)
        shadowOf(smog).clickMenuItem(R.id.action_new_command)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(smog.supportFragmentManager.findFragmentByTag("NotConnected"))
    }
}
