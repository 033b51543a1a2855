/*
 * Exercises e-mail accounts through AuthenticationRepository, built with a shared AuthHelper,
 * while the test server records the verification codes it mails. Each test starts the server and
 * signs out before building a fresh repository, then stops the server and signs out again. The
 * tests cover sign-up and confirmation followed by wrong and right passwords, a second sign-up
 * with a taken address, confirming a wrong and a right code, and confirming while the server is
 * down. Asynchronous calls are awaited on the main looper.
 */
package com.sybedor.miravik.auth

import android.app.Application
import app.auth.GoogleCredentialFactory
import auth.AuthHelper
import com.google.firebase.auth.FirebaseAuth
import com.sybedor.miravik.auth.authapiwrapper.AuthApiWrapper
import com.sybedor.miravik.auth.authapiwrapper.signup.SignUpFailureReason
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.ServerStandIn
import testing.awaitOnMainLooper

/**
 * E-mail accounts through AuthenticationRepository, wired as AppContainer wires it, with the
 * e-mail verification service played by the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AuthenticationRepositoryTest {
    private val server = ServerStandIn()
    private lateinit var repository: AuthenticationRepository

    @Before
    fun setUp() {
        // The server starts before the repository is built, and the sign-out clears any user left
        // from another test.
        server.start()
        FirebaseAuth.getInstance().signOut()
        val authHelper = AuthHelper()
        repository = AuthenticationRepository(AuthApiWrapper(authHelper), authHelper, GoogleCredentialFactory())
    }

    @After
    fun tearDown() {
        server.stop()
        FirebaseAuth.getInstance().signOut()
    }


    @Test
    fun signUpMailsACodeThatVerifiesTheAccountAndOnlyTheRightPasswordSignsIn() {
        val email = "new.driver@mail.example"

        // awaitOnMainLooper runs the main looper until the call's result is ready.
        val signUp = awaitOnMainLooper { repository.signUpWithEmail("Ada", "Lovelace", email, "first-secret") }

        assertEquals(200, signUp.statusCode)
        // The display name is the first name given at sign-up.
        assertEquals("Ada", repository.getDisplayName())
        // Until the mailed code is confirmed the e-mail is not verified: not logged in.
        assertFalse(repository.isLoggedIn())
        // The code the server recorded as mailed to this address.
        val code = server.lastMailedCode(email)!!
        // The sign-up's ID token is passed where the other tests pass the uid.
        assertTrue(awaitOnMainLooper { AuthApiWrapper(AuthHelper()).confirmCode(email, signUp.idToken!!, code) }.isSuccessful)

        repository.logout()
        // A wrong password returns an empty string and leaves nobody signed in.
        assertEquals("", awaitOnMainLooper { repository.signInWithEmail(email, "guessed-secret") })
        assertFalse(repository.isUserSignedIn())

        // The right password returns the e-mail address.
        assertEquals(email, awaitOnMainLooper { repository.signInWithEmail(email, "first-secret") })
        assertTrue(repository.isUserSignedIn())
        assertTrue(repository.isPasswordUser())
        // The confirmed e-mail is verified, so the account counts as logged in.
        assertTrue(repository.isLoggedIn())
    }

    @Test
    fun signUpWithATakenEmailSendsNoCode() {
        val email = "taken@mail.example"
        awaitOnMainLooper { repository.signUpWithEmail("Ada", "Lovelace", email, "first-secret") }
        repository.logout()
        // The code from the first sign-up, kept to check that the second sign-up mails none.
        val firstCode = server.lastMailedCode(email)

        val second = awaitOnMainLooper { repository.signUpWithEmail("Bo", "Other", email, "other-secret") }

        // A taken address comes back as status 404 with EMAIL_IN_USE, and the last mailed code is
        // still the first one.
        assertEquals(404, second.statusCode)
        assertEquals(SignUpFailureReason.EMAIL_IN_USE, second.error)
        assertEquals(firstCode, server.lastMailedCode(email))
    }

    @Test
    fun theCodeReachesTheServiceUnderItsKeyAndOnlyTheAcceptedOneConfirms() {
        val api = AuthApiWrapper(AuthHelper())
        // sendCode asks the server to mail a code for this address and uid; 200 means it was
        // accepted.
        assertEquals(200, awaitOnMainLooper { api.sendCode("driver@mail.example", "uid-1") }.statusCode)
        val code = server.lastMailedCode("driver@mail.example")!!
        // Adds one modulo 1,000,000 and pads to six digits, so the result always differs from the
        // code: "004211" gives "004212" and "999999" gives "000000".
        val other = ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')

        // The wrong code is tried first, so it cannot be affected by the right one being used.
        val wrong = awaitOnMainLooper { api.confirmCode("driver@mail.example", "uid-1", other) }
        val right = awaitOnMainLooper { api.confirmCode("driver@mail.example", "uid-1", code) }

        assertFalse(wrong.isSuccessful)
        assertTrue(right.isSuccessful)
    }

    @Test
    fun anUnreachableServiceCountsAsARejectedCode() {
        // The server is stopped before the call, so the request cannot reach it.
        server.stop()

        val response = awaitOnMainLooper { AuthApiWrapper(AuthHelper()).confirmCode("driver@mail.example", "uid-1", "123456") }

        // An unreachable server is reported as 404 and as not successful, the same as a rejected
        // code.
        assertEquals(404, response.statusCode)
        assertFalse(response.isSuccessful)
    }
}
