// Stand-in for Firebase Auth's FirebaseAuthUserCollisionException (Firebase Auth, a sign-in service, can't be had here; see FirebaseAuth.java).
package com.google.firebase.auth;

/** The e-mail address or credential already belongs to another account. */
public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    private final AuthCredential updatedCredential;

    public FirebaseAuthUserCollisionException(String errorCode, String message) {
        this(errorCode, message, null);
    }

    FirebaseAuthUserCollisionException(String errorCode, String message, AuthCredential updatedCredential) {
        super(errorCode, message);
        this.updatedCredential = updatedCredential;
    }

    /** The credential that signs in to the other account, when the collision came from one; else null. */
    public AuthCredential getUpdatedCredential() {
        return updatedCredential;
    }
}
