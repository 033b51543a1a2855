// Stand-in for FirebaseUI Auth's com.firebase.ui.auth.IdpResponse (FirebaseUI is not served): an
// identity provider's answer to a sign-in, here the provider's user it carries.
package com.firebase.ui.auth;

import com.firebase.ui.auth.data.model.User;

public class IdpResponse {
    private final User user;

    public IdpResponse(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
