/*
 * Creates a Firebase e-mail user, gives that uid two groups on the test server, and fetches them
 * through UserInfoApiWrapper. The repository is wired from an AuthHelper shared with its
 * AuthApiWrapper. The signed-out case must return null rather than a response, and every test
 * signs out afterwards.
 */
package com.sybedor.miravik.analytics

import android.app.Application
import app.auth.GoogleCredentialFactory
import auth.AuthHelper
import com.google.firebase.auth.FirebaseAuth
import com.sybedor.miravik.auth.AuthenticationRepository
import com.sybedor.miravik.auth.authapiwrapper.AuthApiWrapper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.ServerStandIn

/** The permission groups of the signed-in user, fetched as PermissionRepository fetches them. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class UserInfoApiWrapperTest {
    private val authHelper = AuthHelper()
    /**
     * The same AuthHelper goes to both the wrapper and the repository, so they see one sign-in
     * state.
     */
    private val repository = AuthenticationRepository(AuthApiWrapper(authHelper), authHelper, GoogleCredentialFactory())

    @After
    fun tearDown() {
        FirebaseAuth.getInstance().signOut()
    }

    @Test
    fun theSignedInUsersGroupsComeFromTheServer() {
        val server = ServerStandIn()
        server.start()
        try {
            FirebaseAuth.getInstance().createUserWithEmailAndPassword("fleet.owner@mail.example", "first-secret")
            val uid = repository.getUid()!!
            // The groups are stored on the server under the new user's uid, in this order.
            server.setGroups(uid, "bdmax", "fleet")

            // fetchUserInfo suspends, so runBlocking waits for it on the test thread.
            val info = runBlocking { UserInfoApiWrapper(repository).fetchUserInfo() }

            assertEquals(200, info!!.statusCode)
            // The groups come back in the order they were set.
            assertEquals(listOf("bdmax", "fleet"), info.parent!!.groups)
        } finally {
            server.stop()
        }
    }

    @Test
    fun nobodySignedInFetchesNothing() {
        // Signs out first so the result does not depend on an earlier test's user.
        FirebaseAuth.getInstance().signOut()

        // With nobody signed in the fetch returns null.
        assertNull(runBlocking { UserInfoApiWrapper(repository).fetchUserInfo() })
    }
}
