package com.sybedor.miravik.activities.account

import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.auth.FirebaseAuth
import com.sybedor.miravik.R
import com.sybedor.miravik.activities.scan.wifiOn
import com.sybedor.miravik.vehicle.VehicleSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.idleUntil
import testing.startedApp

/** K10: the legacy account splash logs an e-mail user in and closes. */
@RunWith(AndroidJUnit4::class)
class AccountSplashActivityTest {

    @Test
    fun logInWithEmailSignsTheUserInAndClosesTheSplash() {
        startedApp()
        // a device runs facebook-core's init provider before the app; Robolectric creates providers only on use
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.sybedor.miravik.FacebookInitProvider")
        wifiOn()
        val email = "driver${System.nanoTime()}@mail.example"
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret-pass")
        FirebaseAuth.getInstance().signOut()
        VehicleSettings.getInstance().setLoggedIn(false)
        ActivityScenario.launch(AccountSplashActivityMain::class.java).use { scenario ->
            scenario.onActivity { splash ->
                splash.findViewById<TextView>(R.id.tvw_login_button).performClick()
                splash.findViewById<EditText>(R.id.email).setText(email)
                splash.findViewById<EditText>(R.id.password).setText("secret-pass")
                splash.findViewById<TextView>(R.id.loginButton).performClick()
            }
            idleUntil("the log-in") { VehicleSettings.getInstance().isLoggedIn() }
            assertEquals(email, FirebaseAuth.getInstance().currentUser!!.email)
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
