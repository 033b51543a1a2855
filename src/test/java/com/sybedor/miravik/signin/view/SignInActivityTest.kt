/*
 * Tests SignInActivity's Compose screen for email, Google, Apple and Microsoft sign-in. Before
 * each test the app is started and the authentication repository logs out. Each test opens the
 * screen with `openSignIn`, drives it through Compose nodes found by text, content description or
 * text-input action, and checks the resulting toast, the started screen and FirebaseAuth's current
 * user.
 */
package com.sybedor.miravik.signin.view

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.auth.ConstantHolder
import app.miravik.reports.AppContainer
import com.google.firebase.auth.FirebaseAuth
import com.sybedor.miravik.MainActivity
import com.sybedor.miravik.activities.account.PasswordResetActivity
import com.sybedor.miravik.confirmaccount.ConfirmAccountActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testing.idleUntil
import testing.startedApp
import testing.startedIntent

/** The sign-in screen, opened as the sign-up sheet's "Login" opens it. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1200dp")
class SignInActivityTest {
    /**
     * The empty rule launches no activity. The screen is launched with ActivityScenario, and the
     * rule only finds and drives its Compose nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun signedOut() {
        startedApp()
        AppContainer.getAuthenticationRepository().logout()
    }

    private fun openSignIn(): ActivityScenario<SignInActivity> {
        val scenario = ActivityScenario.launch<SignInActivity>(Intent(startedApp(), SignInActivity::class.java))
        // Asserts the Sign In button exists before the scenario is handed back, so tests start on
        // a composed screen.
        compose.onNode(hasText("Sign In") and hasClickAction()).assertExists()
        return scenario
    }

    private fun typeCredentials(email: String, password: String) {
        // Matches fields by order among the nodes that accept text: the first gets the email, the
        // second the password.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(email)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(password)
    }

    private fun awaitToast(text: String) {
        idleUntil("the toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }
    }

    @Test
    fun emailSignInOfAnUnconfirmedAccountOpensTheCodeScreenWithItsDetails() {
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("k2.driver@mail.example", "first-secret")
        // Sign-up leaves the account signed in, so signing out here makes the screen do the
        // sign-in itself.
        auth.signOut()

        openSignIn().use {
            typeCredentials("k2.driver@mail.example", "first-secret")
            compose.onNode(hasText("Sign In") and hasClickAction()).performClick()

            val confirm = startedIntent(ConfirmAccountActivity::class.java)
            assertEquals("k2.driver@mail.example", confirm.getStringExtra("email"))
            assertEquals("first-secret", confirm.getStringExtra("password"))
            // The account remains signed in while the confirmation screen opens.
            assertEquals("k2.driver@mail.example", auth.currentUser!!.email)
        }
    }

    @Test
    fun wrongOrMissingPasswordSignsNobodyInAndForgotPasswordOpensTheReset() {
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("k2.owner@mail.example", "first-secret")
        auth.signOut()

        openSignIn().use {
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("k2.owner@mail.example")
            // Only the email has been typed, so the empty password triggers the toast about
            // incomplete fields.
            compose.onNode(hasText("Sign In") and hasClickAction()).performClick()
            awaitToast("Please complete email and password \n fields before Signing in.")

            compose.onAllNodes(hasSetTextAction())[1].performTextInput("guessed-secret")
            compose.onNode(hasText("Sign In") and hasClickAction()).performClick()
            awaitToast("Email or Password you entered was invalid. \n Please try again.")
            // The wrong password has left nobody signed in.
            assertNull(auth.currentUser)

            // The leading space is part of the button's text, and `hasText` must match it.
            compose.onNode(hasText(" Get help!") and hasClickAction()).performClick()
            assertEquals("main_splash", startedIntent(PasswordResetActivity::class.java).getStringExtra("reset_pw"))
        }
    }

    @Test
    fun googleButtonOpensGooglesAccountPickerAndACancelledPickSignsNobodyIn() {
        openSignIn().use { scenario ->
            compose.onNodeWithContentDescription("Sign in with Google", useUnmergedTree = true).performClick()
            scenario.onActivity { activity ->
                idleUntil("Google's account picker") { shadowOf(activity).peekNextStartedActivityForResult() != null }
                val picker = shadowOf(activity).nextStartedActivityForResult
                // The picker is started for a result with the request code held in ConstantHolder.
                assertEquals(ConstantHolder.instance.value, picker.requestCode)
                // Answering the picker with RESULT_CANCELED and no data makes the screen show the
                // cancel toast.
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
            }
            awaitToast("Google Sign In Cancelled")
            assertNull(FirebaseAuth.getInstance().currentUser)
        }
    }

    @Test
    fun appleSignInOpensTheHomeScreenWithTheAppleAccountAndACancelledFlowTellsTheUserItFailed() {
        val auth = FirebaseAuth.getInstance()
        openSignIn().use {
            auth.chooseProviderAccount("apple.com", null) // the user cancels Apple's sign-in page
            compose.onNodeWithContentDescription("Sign in with Apple", useUnmergedTree = true).performClick()
            awaitToast("Apple sign in failed")
            assertNull(auth.currentUser)

            // A non-null account id makes the next Apple flow succeed.
            auth.chooseProviderAccount("apple.com", "apple-id-of-ada")
            compose.onNodeWithContentDescription("Sign in with Apple", useUnmergedTree = true).performClick()
            startedIntent(MainActivity::class.java)
            // The signed-in user lists "firebase" first and then the provider it signed in with.
            assertEquals(listOf("firebase", "apple.com"), auth.currentUser!!.providerData.map { it.providerId })
        }
    }

    @Test
    fun microsoftSignInOpensTheHomeScreenWithTheMicrosoftAccount() {
        openSignIn().use {
            compose.onNodeWithContentDescription("Sign in with Microsoft", useUnmergedTree = true).performClick()
            startedIntent(MainActivity::class.java)
            // Microsoft sign-in needs no account choice first and signs in directly.
            assertEquals(listOf("firebase", "microsoft.com"), FirebaseAuth.getInstance().currentUser!!.providerData.map { it.providerId })
        }
    }
}
