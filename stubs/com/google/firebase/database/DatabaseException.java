// Stand-in for Firebase Realtime Database's DatabaseException (see FirebaseDatabase.java): a
// bad path or key, or a value that cannot be mapped to or from the tree.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
