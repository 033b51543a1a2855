package com.sybedor.miravik.auth

import android.app.Application
import app.auth.GoogleCredentialFactory
import auth.AuthHelper
import com.google.firebase.auth.FirebaseAuth
import com.sun.net.httpserver.HttpServer
import com.sybedor.miravik.auth.authapiwrapper.AuthApiWrapper
import com.sybedor.miravik.auth.authapiwrapper.signup.SignUpFailureReason
import network.ApiClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.awaitOnMainLooper
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * E-mail accounts through AuthenticationRepository, wired as AppContainer wires it, with the
 * e-mail verification service played by a local HTTP server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class AuthenticationRepositoryTest {
    private lateinit var server: HttpServer
    /** Path and body of each request the verification service received. */
    private val received = mutableListOf<Pair<String, JSONObject>>()
    private lateinit var repository: AuthenticationRepository

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
            synchronized(received) { received.add(exchange.requestURI.path to body) }
            val reply = when (exchange.requestURI.path) {
                // Accepts only the code 123456.
                "/verifyEmail" -> if (body.optString("verification_code") == "123456") {
                    """{"valid":true,"message":"verified"}"""
                } else {
                    """{"valid":false,"message":"wrong code"}"""
                }
                else -> """{"message":"sent"}"""
            }.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
        System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}/")
        FirebaseAuth.getInstance().signOut()
        val authHelper = AuthHelper()
        repository = AuthenticationRepository(AuthApiWrapper(authHelper), authHelper, GoogleCredentialFactory())
    }

    @After
    fun tearDown() {
        server.stop(0)
        System.clearProperty(ApiClient.BASE_URL_PROPERTY)
        FirebaseAuth.getInstance().signOut()
    }


    @Test
    fun signUpMailsACodeAndOnlyTheRightPasswordSignsInWithoutLoggingInUnverified() {
        val email = "new.driver@mail.example"

        val signUp = awaitOnMainLooper { repository.signUpWithEmail("Ada", "Lovelace", email, "first-secret") }

        assertEquals(200, signUp.statusCode)
        assertEquals("Ada", repository.getDisplayName())
        val (path, body) = synchronized(received) { received.single() }
        assertEquals("/sendVerificationEmail", path)
        assertEquals(email, body.getString("email"))
        assertEquals(signUp.idToken, body.getString("uid"))

        repository.logout()
        assertEquals("", awaitOnMainLooper { repository.signInWithEmail(email, "guessed-secret") })
        assertFalse(repository.isUserSignedIn())

        assertEquals(email, awaitOnMainLooper { repository.signInWithEmail(email, "first-secret") })
        assertTrue(repository.isUserSignedIn())
        assertTrue(repository.isPasswordUser())
        // The e-mail is not verified yet, so the account does not count as logged in.
        assertFalse(repository.isLoggedIn())
    }

    @Test
    fun signUpWithATakenEmailSendsNoCode() {
        val email = "taken@mail.example"
        awaitOnMainLooper { repository.signUpWithEmail("Ada", "Lovelace", email, "first-secret") }
        repository.logout()
        synchronized(received) { received.clear() }

        val second = awaitOnMainLooper { repository.signUpWithEmail("Bo", "Other", email, "other-secret") }

        assertEquals(404, second.statusCode)
        assertEquals(SignUpFailureReason.EMAIL_IN_USE, second.error)
        assertTrue(synchronized(received) { received.isEmpty() })
    }

    @Test
    fun theCodeReachesTheServiceUnderItsKeyAndOnlyTheAcceptedOneConfirms() {
        val api = AuthApiWrapper(AuthHelper())

        val wrong = awaitOnMainLooper { api.confirmCode("driver@mail.example", "uid-1", "000000") }
        val right = awaitOnMainLooper { api.confirmCode("driver@mail.example", "uid-1", "123456") }

        assertFalse(wrong.isSuccessful)
        assertTrue(right.isSuccessful)
        val body = synchronized(received) { received.last().second }
        assertEquals("uid-1", body.getString("uid"))
        assertEquals("123456", body.getString("verification_code"))
    }

    @Test
    fun anUnreachableServiceCountsAsARejectedCode() {
        server.stop(0)

        val response = awaitOnMainLooper { AuthApiWrapper(AuthHelper()).confirmCode("driver@mail.example", "uid-1", "123456") }

        assertEquals(404, response.statusCode)
        assertFalse(response.isSuccessful)
    }
}
