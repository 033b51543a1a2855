/*
 * Drives the launcher's MainActivity in Robolectric with a signed-out user and checks the Compose
 * sign-up sheet hosted in the home container view. Logging out through AppContainer's
 * authentication repository before launch makes the sheet appear. The test taps the sheet's e-mail
 * sign-up and login entries and checks the activity each one starts. It then continues as guest
 * and waits for an anonymous Firebase user before waiting for the sheet's container to become
 * GONE.
 */
package com.sybedor.miravik

import android.view.View
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.miravik.reports.AppContainer
import com.google.firebase.auth.FirebaseAuth
import com.sybedor.miravik.createaccount.AccountCreationActivity
import com.sybedor.miravik.signin.view.SignInActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import testing.idleUntil
import testing.startedApp
import testing.startedIntent

/** The home screen's sign-up sheet for a user without an account, and "Continue as guest". */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1200dp")
class MainActivitySignUpSheetTest {
    /**
     * An empty rule launches nothing, because ActivityScenario starts the activity; the rule only
     * finds Compose nodes in the activity that is showing.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun signedOutUserSeesTheSheetAndContinuingAsGuestSignsInAnonymouslyAndClosesIt() {
        val app = startedApp()
        AppContainer.getAuthenticationRepository().logout()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            lateinit var sheet: View
            // The container view is taken once on the main thread, and its visibility is then
            // polled; the sheet's state is read from this View, not from Compose.
            scenario.onActivity { sheet = it.findViewById(R.id.home_compose_container) }
            idleUntil("the sign-up sheet") { sheet.visibility == View.VISIBLE }

            compose.onNode(hasText("Sign up with email") and hasClickAction()).performClick()
            startedIntent(AccountCreationActivity::class.java)
            // hasText matches the whole text by default, so the leading spaces are part of the
            // label being searched for.
            compose.onNode(hasText("   Login") and hasClickAction()).performClick()
            startedIntent(SignInActivity::class.java)

            compose.onNode(hasText("Continue as guest") and hasClickAction()).performClick()
            // Both waits are needed because the anonymous sign-in finishes asynchronously and the
            // sheet closes after it; isLoggedIn is checked only once both have happened.
            idleUntil("the guest sign-in") { FirebaseAuth.getInstance().currentUser?.isAnonymous == true }
            idleUntil("the sheet to close") { sheet.visibility == View.GONE }
            assertTrue(AppContainer.getAuthenticationRepository().isLoggedIn())
        }
    }
}
