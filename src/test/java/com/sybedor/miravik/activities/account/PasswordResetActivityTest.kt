/*
 * Opens PasswordResetActivity with a "reset_pw" extra and checks that the send button is enabled
 * only for an address the screen accepts, with surrounding spaces allowed. Sending the reset must
 * sign out the Firebase user created at the start. It must also show the check-your-email message
 * and hide the e-mail field. Tapping Done must then start SignInActivity.
 */
package com.sybedor.miravik.activities.account

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.sybedor.miravik.R
import com.sybedor.miravik.signin.view.SignInActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import testing.startedApp
import testing.startedIntent

/** Reset a forgotten password from the sign-in screen's "Get help!". */
@RunWith(AndroidJUnit4::class)
class PasswordResetActivityTest {

    @Test
    fun sendingTheResetSignsOutAndContinueOpensSignIn() {
        val app = startedApp()
        // Creating the account also signs it in, so the null current user asserted later shows
        // that the reset signed the user out.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("k7.driver@mail.example", "first-secret")
        val intent = Intent(app, PasswordResetActivity::class.java).putExtra("reset_pw", "main_splash")
        ActivityScenario.launch<PasswordResetActivity>(intent).use { scenario ->
            scenario.onActivity { activity ->
                val email = activity.findViewById<EditText>(R.id.edt_auth_username)
                val send = activity.findViewById<Button>(R.id.btn_send)
                email.setText("k7driver@mail")
                assertFalse(send.isEnabled)
                // The padded address is accepted while the one above is refused, so the spaces
                // around it do not count against it.
                email.setText(" k7.driver@mail.example ")
                assertTrue(send.isEnabled)

                send.performClick()
                // The comparison uses the string resource, so the check follows the screen's text
                // in any locale.
                shadowOf(Looper.getMainLooper()).idle() // the reset's result arrives on the main looper

                assertNull(FirebaseAuth.getInstance().currentUser)
                assertEquals(activity.getString(R.string.txt_lbl_check_your_email),
                    activity.findViewById<TextView>(R.id.tvw_message).text.toString())
                assertEquals(View.GONE, email.visibility)
                activity.findViewById<Button>(R.id.btn_done).performClick()
            }
            // startedIntent is checked after onActivity returns, once Done has started the next
            // screen.
            startedIntent(SignInActivity::class.java)
        }
    }
}
