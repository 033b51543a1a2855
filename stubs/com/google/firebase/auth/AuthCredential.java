// Stand-in for Firebase Auth's AuthCredential (Firebase Auth, a sign-in service, can't be had here; see FirebaseAuth.java).
package com.google.firebase.auth;

/** A proof of identity for one provider, handed to FirebaseAuth.signInWithCredential. */
public abstract class AuthCredential {
    AuthCredential() {
    }

    public abstract String getProvider();
}
