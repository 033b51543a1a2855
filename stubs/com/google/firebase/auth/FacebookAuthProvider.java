// Stand-in for Firebase Auth's FacebookAuthProvider (Firebase Auth, a sign-in service, can't be had here; see FirebaseAuth.java).
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";

    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        return new OAuthCredential(PROVIDER_ID, null, accessToken);
    }
}
