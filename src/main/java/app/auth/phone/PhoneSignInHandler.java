/*
 * Links a phone credential through AccountLinker. It first checks the IdpResponse, then posts
 * AuthResource.forLoading() and calls AccountLinker.linkCredential with getAuth(), the
 * FlowParameters from getArguments() and the credential. The asynchronous outcome comes back
 * through listeners that call the inherited methods c, b or d.
 */
package app.auth.phone;

import android.app.Application;

import app.auth.linking.AccountLinker;
import app.auth.result.AuthResource;

import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.data.model.FlowParameters;
import com.firebase.ui.auth.viewmodel.e_2;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.PhoneAuthCredential;

public class PhoneSignInHandler extends e_2 {
    public PhoneSignInHandler(Application application) {
        super(application);
    }

    public void handleCredential(PhoneAuthCredential credential, IdpResponse response) {
        // Pass an unsuccessful response on as a failure
        if (!response.w()) {
            d(AuthResource.forFailure(response.j()));
            return;
        }

        // Any provider other than "phone" is a programming error here, so it throws instead of
        // reporting a failure.
        if (!response.s().equals("phone")) {
            throw new IllegalStateException("This handler cannot be used without a phone response.");
        }

        // Link the phone credential to the current user
        d(AuthResource.forLoading());
        PhoneSignInHandler afterLinking = this;
        AccountLinker.getInstance().linkCredential(getAuth(), (FlowParameters) getArguments(), credential).
                addOnSuccessListener(result -> afterLinking.c(response, result)).
                addOnFailureListener(e -> {
                    // A user-collision failure passes its updated credential to b instead of
                    // becoming a failure result; all other exceptions are wrapped by
                    // AuthResource.forFailure.
                    if (e instanceof FirebaseAuthUserCollisionException) {
                        FirebaseAuthUserCollisionException collisionException = (FirebaseAuthUserCollisionException) e;
                        afterLinking.b(collisionException.getUpdatedCredential());
                    } else {
                        afterLinking.d(AuthResource.forFailure(e));
                    }

                });

    }
}
