/*
 * Starts the application declared in the manifest and checks the state its start-up leaves behind:
 * the app context, the just-started flag, the customer id and the scanner instance.
 */
package com.sybedor.miravik

import android.provider.Settings
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sybedor.miravik.vehicle.VehicleSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import testing.startedApp

/** The real BDApplication from the manifest starts and runs its initialisation chain to the end. */
@RunWith(AndroidJUnit4::class)
class BDApplicationStartTest {

    @Test
    fun applicationStartsAndInitializesTheApp() {
        val app = startedApp()
        assertSame(app, BDApplication.getAppContext())
        assertTrue(VehicleSettings.getInstance().isJustStarted)
        val androidId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
        // The customer id is the letter A followed by the device's ANDROID_ID.
        assertEquals("A$androidId", VehicleSettings.getInstance().customerId)
        assertNotNull(BDApplication.getScannerInstance())
    }
}
