// Stand-in for Firebase Auth's FirebaseAuthException (Firebase Auth, a sign-in service, can't be had here; see FirebaseAuth.java).
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/** A sign-in service error; getErrorCode() gives its code, e.g. "ERROR_USER_NOT_FOUND". */
public class FirebaseAuthException extends FirebaseException {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
