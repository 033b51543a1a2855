/*
 * Each test creates a user with a known password and runs AuthHelper.changePassword inside
 * awaitOnMainLooper, then uses the result it returns. It then signs out and tries both passwords
 * to see which one the account now accepts.
 */
package auth

import android.app.Application
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.awaitOnMainLooper

/** AuthHelper's password change, as the account settings run it for a signed-in e-mail user. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AuthHelperChangePasswordTest {


    @Test
    fun newPasswordReplacesTheCurrentOne() {
        val email = "driver@mail.example"
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword(email, "first-secret")

        val result = awaitOnMainLooper { AuthHelper().changePassword(email, "first-secret", "second-secret") }

        assertTrue(result.isSuccessful)
        // Signing out first means each later sign-in is judged only on the stored password, not on
        // a session that is still open.
        auth.signOut()
        assertFalse(auth.signInWithEmailAndPassword(email, "first-secret").isSuccessful)
        assertTrue(auth.signInWithEmailAndPassword(email, "second-secret").isSuccessful)
    }

    @Test
    fun aWrongCurrentPasswordChangesNothing() {
        // Each test uses its own e-mail, so the two tests work on separate accounts.
        val email = "owner@mail.example"
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword(email, "first-secret")

        val result = awaitOnMainLooper { AuthHelper().changePassword(email, "guessed", "second-secret") }

        assertFalse(result.isSuccessful)
        auth.signOut()
        assertTrue(auth.signInWithEmailAndPassword(email, "first-secret").isSuccessful)
        assertFalse(auth.signInWithEmailAndPassword(email, "second-secret").isSuccessful)
    }
}
