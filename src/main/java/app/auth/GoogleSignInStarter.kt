package app.auth

import android.app.Activity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

/**
 * Opens Google's account picker over activity. The result comes back to the activity's
 * onActivityResult under the request code ConstantHolder holds.
 */
class GoogleSignInStarter {
    fun startSignIn(activity: Activity, webClientId: String) {
        // The id token is requested for webClientId, since Firebase signs in with it.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(webClientId)
            .requestEmail()
            .build()
        val client = GoogleSignIn.getClient(activity, options)
        activity.startActivityForResult(client.signInIntent, ConstantHolder.instance.getValue())
    }
}
