// Stand-in for Firebase Realtime Database's DatabaseError (see FirebaseDatabase.java). The
// in-process store has no security rules or connection to lose, so it never cancels a listener
// and never makes one of these; the type is here for ValueEventListener.onCancelled.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
