/*
 * Exercises the account screen reached from Settings: renaming, logging out, deleting and changing
 * the password, each checked against the Firebase user. Before each test, signedOut starts the app
 * and logs out through AppContainer's authentication repository. signedInAs creates an account and
 * signs it in through that repository. openFromSettings then clicks the Settings account row and
 * returns the EditAccountActivity intent that click starts. Each test launches that intent in its
 * own scenario and drives the Compose content with the empty rule.
 */
package com.sybedor.miravik.editaccount

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.miravik.reports.AppContainer
import com.google.firebase.auth.FirebaseAuth
import com.sybedor.miravik.MainActivity
import com.sybedor.miravik.R
import com.sybedor.miravik.activities.more.SettingsActivity
import com.sybedor.miravik.changepassword.ChangePasswordActivity
import com.sybedor.miravik.signup.view.SignUpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import testing.awaitOnMainLooper
import testing.idleUntil
import testing.startedApp
import testing.startedIntent

/** More → Settings → account row; edit the name, log out, delete the account, change the password. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1200dp")
class EditAccountActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun signedOut() {
        startedApp()
        // Logs out after startedApp, so no test begins signed in.
        AppContainer.getAuthenticationRepository().logout()
    }

    /** Signs an e-mail account in through the app's repository, as the sign-in screen does. */
    private fun signedInAs(email: String) {
        // The account is made and named directly through FirebaseAuth, then signed out, and only
        // then signed in through the repository. The display name set here supplies the surname
        // that the rename test expects to keep.
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword(email, "first-secret")
        auth.currentUser!!.updateProfile(
            com.google.firebase.auth.UserProfileChangeRequest.Builder().setDisplayName("Ada Lovelace").build())
        auth.signOut()
        // The repository's sign-in is wrapped in awaitOnMainLooper.
        awaitOnMainLooper { AppContainer.getAuthenticationRepository().signInWithEmail(email, "first-secret") }
    }

    /**
     * The Settings scenario is closed before the started intent is read. The intent is then
     * launched on its own, so only EditAccountActivity is live while a test drives it.
     */
    private fun openFromSettings(): Intent {
        ActivityScenario.launch<SettingsActivity>(Intent(startedApp(), SettingsActivity::class.java)).use { scenario ->
            scenario.onActivity { it.findViewById<android.view.View>(R.id.account_row).performClick() }
        }
        return startedIntent(EditAccountActivity::class.java)
    }

    @Test
    fun signedInUserRenamesTheAccountFromSettings() {
        signedInAs("k9.rename@mail.example")
        ActivityScenario.launch<EditAccountActivity>(openFromSettings()).use {
            compose.onNodeWithText("k9.rename@mail.example", useUnmergedTree = true).assertExists()
            val first = compose.onAllNodes(hasSetTextAction())[0]
            // The first field starts out holding the first name. Without clearing it, typing would
            // add to that text rather than replace it, giving e.g. "AdaGrace".
            first.performTextClearance()
            first.performTextInput("Grace")
            compose.onNode(hasText("Save") and hasClickAction()).performClick()
            idleUntil("the save message") { ShadowToast.getTextOfLatestToast() == "Name change successful" }
            // Only the first name changes; the surname set in signedInAs stays, so the display
            // name becomes "Grace Lovelace".
            assertEquals("Grace Lovelace", FirebaseAuth.getInstance().currentUser!!.displayName)
        }
    }

    @Test
    fun logOutAndDeleteEndTheSessionAndAGuestGetsTheSignUpScreen() {
        signedInAs("k9.logout@mail.example")
        ActivityScenario.launch<EditAccountActivity>(openFromSettings()).use {
            compose.onNode(hasText("Log Out") and hasClickAction()).performClick()
            // Log Out must restart the home screen with a cleared task and leave no Firebase user.
            assertTrue(startedIntent(MainActivity::class.java).flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
            assertNull(FirebaseAuth.getInstance().currentUser)
        }

        signedInAs("k9.delete@mail.example")
        ActivityScenario.launch<EditAccountActivity>(openFromSettings()).use {
            compose.onNode(hasText("Delete Account") and hasClickAction()).performClick()
            compose.onNodeWithText("Are you sure you want to delete your account?", useUnmergedTree = true).assertExists()
            compose.onNode(hasText("Yes") and hasClickAction()).performClick()
            startedIntent(MainActivity::class.java)
            assertNull(FirebaseAuth.getInstance().currentUser)
            // Signing in with the deleted account's e-mail and password must not succeed.
            assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword("k9.delete@mail.example", "first-secret").isSuccessful)
        }

        // For an anonymous user, the same account row leads to SignUpActivity instead of the edit
        // screen.
        awaitOnMainLooper { AppContainer.getAuthenticationRepository().signInAnonymously() }
        ActivityScenario.launch<SettingsActivity>(Intent(startedApp(), SettingsActivity::class.java)).use { scenario ->
            scenario.onActivity { it.findViewById<android.view.View>(R.id.account_row).performClick() }
        }
        startedIntent(SignUpActivity::class.java)
    }

    @Test
    fun changePasswordNeedsTheCurrentPasswordAndReplacesIt() {
        signedInAs("k9.password@mail.example")
        ActivityScenario.launch<EditAccountActivity>(openFromSettings()).use {
            // The Change Password click starts ChangePasswordActivity, and that started intent is
            // launched in a scenario of its own.
            compose.onNode(hasText("Change Password") and hasClickAction()).performClick()
        }
        ActivityScenario.launch<ChangePasswordActivity>(startedIntent(ChangePasswordActivity::class.java)).use {
            // Field 0 is the current password and field 1 the new one. The first try uses a wrong
            // current password and must fail.
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("guessed-secret")
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("second-secret")
            compose.onNode(hasText("Submit") and hasClickAction()).performClick()
            idleUntil("the failure toast") { ShadowToast.getTextOfLatestToast() == "Failed to change password" }

            // Only field 0 is cleared and retyped: field 1 still holds the new password from the
            // failed try.
            compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("first-secret")
            compose.onNode(hasText("Submit") and hasClickAction()).performClick()
            idleUntil("the success toast") { ShadowToast.getTextOfLatestToast() == "Password successfully changed" }
        }
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        // A fresh sign-in with the new password must succeed, which shows the old password was
        // replaced.
        assertTrue(auth.signInWithEmailAndPassword("k9.password@mail.example", "second-secret").isSuccessful)
    }
}
