// Stand-in for Firebase Auth's AuthResult (Firebase Auth, a sign-in service, can't be had here; see FirebaseAuth.java).
package com.google.firebase.auth;

/** The outcome of a successful sign-in or sign-up. */
public interface AuthResult {
    FirebaseUser getUser();

    AdditionalUserInfo getAdditionalUserInfo();

    AuthCredential getCredential();
}
