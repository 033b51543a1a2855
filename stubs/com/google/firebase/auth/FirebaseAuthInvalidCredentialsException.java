// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException (Firebase Auth, a sign-in service, can't be had here; see FirebaseAuth.java).
package com.google.firebase.auth;

/** The credential is malformed or does not match: wrong password, bad e-mail, weak password. */
public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        super(errorCode, message);
    }
}
