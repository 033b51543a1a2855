/*
 * Exercises AccountSplashActivityMain's Facebook and e-mail log-in paths against the app's
 * Firebase auth in Robolectric. Before each test, the app is started, Facebook's init provider is
 * registered, Wi-Fi is turned on and the stored logged-in flag is cleared. Each test can therefore
 * wait for VehicleSettings.isLoggedIn to become true. The Facebook test answers the
 * FacebookActivity request itself, using a token built from that request. The e-mail test creates
 * a user, signs out, and types the credentials into the splash's form.
 */
package com.sybedor.miravik.activities.account

import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.facebook.internal.FacebookInitProvider
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.google.firebase.auth.FirebaseAuth
import com.sybedor.miravik.R
import com.sybedor.miravik.activities.scan.wifiOn
import com.sybedor.miravik.vehicle.VehicleSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import testing.idleUntil
import testing.startedApp

/** The legacy account splash logs an e-mail user in and closes. */
@RunWith(AndroidJUnit4::class)
class AccountSplashActivityTest {

    @Before
    fun facebookReadyAndOnline() {
        // The application must exist before the provider is created and before the settings are
        // touched.
        startedApp()
        // a device runs facebook-core's init provider before the app; Robolectric creates providers only on use
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.sybedor.miravik.FacebookInitProvider")
        wifiOn()
        // Clearing the flag means that the later wait on isLoggedIn can only end because of a
        // log-in done in this test.
        VehicleSettings.getInstance().setLoggedIn(false)
    }

    @Test
    fun facebookLogInSignsTheUserInWithTheFacebookToken() {
        ActivityScenario.launch(AccountSplashActivityMain::class.java).use { scenario ->
            scenario.onActivity { splash ->
                splash.findViewById<TextView>(R.id.facebook_loginButton).performClick()
                // The button starts FacebookActivity for a result; taking it from the shadow's
                // queue gives the intent whose request the answer must match.
                val login = shadowOf(splash).nextStartedActivityForResult
                assertEquals(FacebookActivity::class.java.name, login.intent.component!!.className)
                // The Facebook app's answer: a token for the permissions the request asked for.
                val request = login.intent.getBundleExtra(LoginFragment.REQUEST_KEY)!!.getParcelable<LoginClient.Request>(LoginFragment.EXTRA_REQUEST)!!
                // The application id and permissions come from the request itself, so the token
                // covers exactly what the login client asked for.
                val token = AccessToken("fb-token", request.applicationId, "1001", request.permissions, null, null, null, null, null, null)
                // Handing RESULT_OK and a token result back to the splash runs its own result
                // handling, as if the Facebook app had answered.
                shadowOf(splash).receiveResult(login.intent, Activity.RESULT_OK,
                    Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token)))
            }
            idleUntil("the log-in") { VehicleSettings.getInstance().isLoggedIn() }
            // The last provider entry of the signed-in Firebase user must be Facebook's.
            assertEquals("facebook.com", FirebaseAuth.getInstance().currentUser!!.providerData.last().providerId)
        }
    }

    @Test
    fun logInWithEmailSignsTheUserInAndClosesTheSplash() {
        // The nanoTime suffix gives every run a fresh address, so creating the user does not clash
        // with an account made earlier.
        val email = "driver${System.nanoTime()}@mail.example"
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret-pass")
        // Signing out right after creating the account leaves the sign-in to the splash itself.
        FirebaseAuth.getInstance().signOut()
        ActivityScenario.launch(AccountSplashActivityMain::class.java).use { scenario ->
            scenario.onActivity { splash ->
                splash.findViewById<TextView>(R.id.tvw_login_button).performClick()
                splash.findViewById<EditText>(R.id.email).setText(email)
                splash.findViewById<EditText>(R.id.password).setText("secret-pass")
                splash.findViewById<TextView>(R.id.loginButton).performClick()
            }
            idleUntil("the log-in") { VehicleSettings.getInstance().isLoggedIn() }
            assertEquals(email, FirebaseAuth.getInstance().currentUser!!.email)
            // isFinishing shows that the splash closed itself once the log-in succeeded.
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
