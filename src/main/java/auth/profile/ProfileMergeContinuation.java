/*
 * Continuation that runs after a sign-in. It fills a missing display name or photo on the
 * signed-in user from the identity provider's response, then passes the original AuthResult on.
 * When the user already has both, it returns that result at once with no profile update.
 */
package auth.profile;

import android.net.Uri;
import android.text.TextUtils;

import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.data.model.User;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

import com.firebase.ui.auth.util.data.TaskFailureLogger;

public class ProfileMergeContinuation implements Continuation<AuthResult, Task<AuthResult>> {
    private final IdpResponse response;

    public ProfileMergeContinuation(IdpResponse response) {
        this.response = response;
    }

    @Override
    public Task<AuthResult> then(Task<AuthResult> task) {
        // getResult rethrows a failed sign-in's exception in wrapped form, so a failed task makes
        // this continuation fail too.
        AuthResult result = task.getResult();
        FirebaseUser user = result.getUser();
        String existingDisplayName = user.getDisplayName();
        Uri existingPhotoUri = user.getPhotoUrl();
        // Only the missing fields take provider values: a user with a name but no photo keeps the
        // name and gets the provider's photo URI.
        if (TextUtils.isEmpty(existingDisplayName) || existingPhotoUri == null) {
            User idpUser = this.response.getUser();
            if (TextUtils.isEmpty(existingDisplayName)) {
                existingDisplayName = idpUser.getName();
            }
            if (existingPhotoUri == null) {
                existingPhotoUri = idpUser.getPhotoUri();
            }
            // An update failure is logged, and continueWithTask ignores updateTask's outcome, so
            // the original sign-in result is returned whether or not the update worked.
            return user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(existingDisplayName).setPhotoUri(existingPhotoUri).build()).addOnFailureListener(new TaskFailureLogger("ProfileMerger", "Error updating profile")).continueWithTask(updateTask -> Tasks.forResult(result));
        }
        return Tasks.forResult(result);
    }
}
