// Stand-in for firebase-common's FirebaseTooManyRequestsException (a service refusing requests
// from this device for a while).
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
