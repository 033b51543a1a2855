/*
 * Drives the e-mail sign-up screen through Robolectric activity scenarios and checks the Firebase
 * user, the code the server object recorded as mailed, and the confirmation screen's result. setUp
 * starts the server, then the app, then logs out through AppContainer's authentication repository,
 * so each test begins with no user; tearDown stops the server. Each test launches
 * AccountCreationActivity, fills the form with fillForm and presses Sign Up, keeping the
 * ConfirmAccountActivity intent returned by startedIntent. It then launches that intent in a
 * second scenario to type the code read back with lastMailedCode.
 */
package com.sybedor.miravik.createaccount

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.miravik.reports.AppContainer
import com.google.firebase.auth.FirebaseAuth
import com.sybedor.miravik.MainActivity
import com.sybedor.miravik.confirmaccount.ConfirmAccountActivity
import com.sybedor.miravik.signin.view.SignInActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import server.ServerStandIn
import testing.idleUntil
import testing.startedApp
import testing.startedIntent

/** Create an e-mail account on the sign-up sheet's "Sign up with email" screen and confirm it with the mailed code. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1200dp")
class AccountCreationActivityTest {
    /**
     * The empty rule launches nothing itself: every test opens its own ActivityScenario, and the
     * rule finds the Compose content of whichever activity is showing.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own server object,
     * started in setUp and stopped in tearDown.
     */
    private val server = ServerStandIn()

    @Before
    fun setUp() {
        server.start()
        startedApp()
        // Runs after startedApp, so the repository is used only once the app is up; it keeps a
        // user from an earlier sign-in from carrying into the test.
        AppContainer.getAuthenticationRepository().logout()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Fills the text fields by their order on screen: first name, last name, e-mail, password. If
     * the form gains or reorders a field, the values land in the wrong fields. The first two make
     * the display name that the first test checks, and the password is the one the second test
     * signs in with.
     */
    private fun fillForm(email: String) {
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Ada")
        fields[1].performTextInput("Lovelace")
        fields[2].performTextInput(email)
        fields[3].performTextInput("Engine#Start1")
    }

    @Test
    fun newAccountIsConfirmedWithTheMailedCodeAndOpensTheHomeScreen() {
        val email = "k6.new@mail.example"
        // The use block's last value, the intent that starts ConfirmAccountActivity, becomes
        // confirm. The sign-up scenario is closed by then, so the confirm screen needs a scenario
        // of its own.
        val confirm = ActivityScenario.launch<AccountCreationActivity>(Intent(startedApp(), AccountCreationActivity::class.java)).use {
            fillForm(email)
            compose.onNode(hasText("Sign Up") and hasClickAction()).performClick()
            startedIntent(ConfirmAccountActivity::class.java)
        }
        // Sign-up must leave a user signed in, or this throws.
        val user = FirebaseAuth.getInstance().currentUser!!
        assertEquals("Ada Lovelace", user.displayName)
        // The confirm screen gets the new user's uid as the "uid" extra.
        assertEquals(user.uid, confirm.getStringExtra("uid"))
        // A null code here means sign-up mailed nothing for this address.
        val code = server.lastMailedCode(email)
        assertNotNull(code)

        // The captured intent is launched unchanged, so the confirm screen gets exactly the extras
        // the sign-up screen put on it.
        ActivityScenario.launch<ConfirmAccountActivity>(confirm).use {
            compose.onNodeWithText("We sent a code to $email", useUnmergedTree = true).assertExists()
            compose.onAllNodes(hasSetTextAction())[0].performTextInput(code!!)
            compose.onNode(hasText("Submit") and hasClickAction()).performClick()
            val main = startedIntent(MainActivity::class.java)
            // The flag test is a bitwise and, so it passes whatever other flags are set. It only
            // checks that the home screen clears the task rather than stacking on the confirm
            // screen.
            assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
            assertEquals("Account confirmation successful", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun theCodeMailedAtSignUpConfirmsTheAccountAfterALaterSignInAndTheUserCountsAsLoggedIn() {
        val email = "k6.later@mail.example"
        ActivityScenario.launch<AccountCreationActivity>(Intent(startedApp(), AccountCreationActivity::class.java)).use {
            fillForm(email)
            compose.onNode(hasText("Sign Up") and hasClickAction()).performClick()
            startedIntent(ConfirmAccountActivity::class.java)
        }
        // Logs out between sign-up and sign-in, so the later sign-in starts with no user.
        AppContainer.getAuthenticationRepository().logout()

        // A sign-in with the unconfirmed account's password also leads to the confirm screen, and
        // that intent becomes confirm.
        val confirm = ActivityScenario.launch<SignInActivity>(Intent(startedApp(), SignInActivity::class.java)).use {
            compose.onAllNodes(hasSetTextAction())[0].performTextInput(email)
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("Engine#Start1")
            compose.onNode(hasText("Sign In") and hasClickAction()).performClick()
            startedIntent(ConfirmAccountActivity::class.java)
        }
        ActivityScenario.launch<ConfirmAccountActivity>(confirm).use {
            compose.onAllNodes(hasSetTextAction())[0].performTextInput(server.lastMailedCode(email)!!)
            compose.onNode(hasText("Submit") and hasClickAction()).performClick()
            startedIntent(MainActivity::class.java)
            assertEquals("Account confirmation successful", ShadowToast.getTextOfLatestToast())
        }
        // After the code is accepted, the repository counts the user as signed in.
        assertTrue(AppContainer.getAuthenticationRepository().isLoggedIn())
    }

    @Test
    fun takenEmailFailsAndAWrongCodeIsRejected() {
        // Creates the account straight through FirebaseAuth and then signs out, so the form's
        // sign-up meets an address that is already taken.
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("k6.taken@mail.example", "first-secret")
        auth.signOut()

        ActivityScenario.launch<AccountCreationActivity>(Intent(startedApp(), AccountCreationActivity::class.java)).use {
            fillForm("k6.taken@mail.example")
            compose.onNode(hasText("Sign Up") and hasClickAction()).performClick()
            idleUntil("the failure toast") { ShadowToast.getTextOfLatestToast() == "Account creation failed" }
            // A failed sign-up must not mail a code.
            assertNull(server.lastMailedCode("k6.taken@mail.example"))
        }

        val email = "k6.typo@mail.example"
        val confirm = ActivityScenario.launch<AccountCreationActivity>(Intent(startedApp(), AccountCreationActivity::class.java)).use {
            fillForm(email)
            compose.onNode(hasText("Sign Up") and hasClickAction()).performClick()
            startedIntent(ConfirmAccountActivity::class.java)
        }
        // Picks a code that always differs from the mailed one: 000000 unless that was the code
        // mailed, in which case 111111.
        val wrong = if (server.lastMailedCode(email) == "000000") "111111" else "000000"
        ActivityScenario.launch<ConfirmAccountActivity>(confirm).use {
            compose.onAllNodes(hasSetTextAction())[0].performTextInput(wrong)
            compose.onNode(hasText("Submit") and hasClickAction()).performClick()
            idleUntil("the rejection toast") { ShadowToast.getTextOfLatestToast() == "Confirmation failed" }
        }
    }
}
