package auth

import android.app.Application
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** AuthHelper's password change, as the account settings run it for a signed-in e-mail user. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class AuthHelperChangePasswordTest {

    /** Task listeners run on the main looper, so it is idled here until the call has finished. */
    private fun <T> awaitOnMainLooper(block: suspend () -> T): T {
        val result: Deferred<T> = CoroutineScope(Dispatchers.IO).async { block() }
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return runBlocking { result.await() }
    }

    @Test
    fun newPasswordReplacesTheCurrentOne() {
        val email = "driver@mail.example"
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword(email, "first-secret")

        val result = awaitOnMainLooper { AuthHelper().changePassword(email, "first-secret", "second-secret") }

        assertTrue(result.isSuccessful)
        auth.signOut()
        assertFalse(auth.signInWithEmailAndPassword(email, "first-secret").isSuccessful)
        assertTrue(auth.signInWithEmailAndPassword(email, "second-secret").isSuccessful)
    }

    @Test
    fun aWrongCurrentPasswordChangesNothing() {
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
