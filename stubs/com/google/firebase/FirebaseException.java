// Stand-in for firebase-common's FirebaseException: the base of the errors the Firebase
// stand-ins (Auth, ...) fail their tasks with.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
