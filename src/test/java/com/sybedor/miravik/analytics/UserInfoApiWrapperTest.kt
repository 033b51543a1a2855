package com.sybedor.miravik.analytics

import android.app.Application
import app.auth.GoogleCredentialFactory
import auth.AuthHelper
import com.google.firebase.auth.FirebaseAuth
import com.sun.net.httpserver.HttpServer
import com.sybedor.miravik.auth.AuthenticationRepository
import com.sybedor.miravik.auth.authapiwrapper.AuthApiWrapper
import kotlinx.coroutines.runBlocking
import network.ApiClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.InetSocketAddress

/** The permission groups of the signed-in user, fetched as PermissionRepository fetches them. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class UserInfoApiWrapperTest {
    private val authHelper = AuthHelper()
    private val repository = AuthenticationRepository(AuthApiWrapper(authHelper), authHelper, GoogleCredentialFactory())

    @After
    fun tearDown() {
        FirebaseAuth.getInstance().signOut()
    }

    @Test
    fun theSignedInUsersGroupsComeFromTheServer() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val paths = mutableListOf<String>()
        server.createContext("/") { exchange ->
            synchronized(paths) { paths.add(exchange.requestURI.path) }
            val reply = """{"parent":{"groups":["bdmax","fleet"]}}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
        System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}/")
        try {
            FirebaseAuth.getInstance().createUserWithEmailAndPassword("fleet.owner@mail.example", "first-secret")
            val uid = repository.getUid()

            val info = runBlocking { UserInfoApiWrapper(repository).fetchUserInfo() }

            assertEquals(200, info!!.statusCode)
            assertEquals(listOf("bdmax", "fleet"), info.parent!!.groups)
            assertEquals(listOf("/userInfo/$uid"), synchronized(paths) { paths.toList() })
        } finally {
            server.stop(0)
            System.clearProperty(ApiClient.BASE_URL_PROPERTY)
        }
    }

    @Test
    fun nobodySignedInFetchesNothing() {
        FirebaseAuth.getInstance().signOut()

        assertNull(runBlocking { UserInfoApiWrapper(repository).fetchUserInfo() })
    }
}
