// Stand-in for Firebase Auth's FederatedAuthProvider (Firebase Auth, a sign-in service, can't be had here; see FirebaseAuth.java).
package com.google.firebase.auth;

/** A provider whose sign-in runs as a web flow (FirebaseAuth.startActivityForSignInWithProvider). */
public abstract class FederatedAuthProvider {
    FederatedAuthProvider() {
    }

    abstract String getProviderId();
}
