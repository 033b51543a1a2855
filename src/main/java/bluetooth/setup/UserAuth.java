/*
 * Static helpers over FirebaseAuth for the current user. refreshAuthToken forces a token refresh
 * and, on completion, sends a "USER_TOKEN_UPDATED" broadcast through the application context
 * whether or not the refresh succeeded. Listeners must therefore fetch the token themselves to
 * learn the outcome.
 */
package bluetooth.setup;

import android.content.Intent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.utils.LvmLogger;

public abstract class UserAuth {

    static void onTokenRefreshed() {
        broadcastTokenUpdate();
    }

    public static FirebaseUser getCurrentUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    public static void refreshAuthToken() {

        LvmLogger.debugTrace("Retrieving new auth token for user.");

        FirebaseAuth.getInstance().getAccessToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(Task<GetTokenResult> task) {

                // The result is only logged either way; the broadcast below goes out on success
                // and on failure alike.
                if (task.isSuccessful()) {
                    LvmLogger.debugTrace("Obtained Token.");
                } else {
                    LvmLogger.debugTrace("Failed to get user token!! This is bad.");
                }

                UserAuth.onTokenRefreshed();
            }
        });
    }

    private static void broadcastTokenUpdate() {
        Intent intent = new Intent("USER_TOKEN_UPDATED");
        BDApplication.getAppContext().sendBroadcast(intent);
    }


    /**
     * Signed in means FirebaseAuth currently reports a user; token validity is not checked.
     */
    public static boolean isSignedIn() {
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }
}
