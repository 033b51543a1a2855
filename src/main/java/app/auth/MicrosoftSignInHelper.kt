package app.auth

import android.app.Activity
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.OAuthProvider
import kotlinx.coroutines.tasks.await

/**
 * Runs Firebase's Microsoft sign-in flow over an activity.
 */
class MicrosoftSignInHelper {
    /** The sign-in result, or null when the flow failed or was cancelled. */
    suspend fun signInWithMicrosoft(activity: Activity): AuthResult? {
        val provider = OAuthProvider.newBuilder("microsoft.com").build()
        return try {
            FirebaseAuth.getInstance().startActivityForSignInWithProvider(activity, provider).await()
        } catch (e: Exception) {
            null
        }
    }
}
