// Stand-in for Firebase Realtime Database's ValueEventListener (see FirebaseDatabase.java).
package com.google.firebase.database;

public interface ValueEventListener {
    /** Called on the main thread with the data at the listened path (a snapshot that may not exist). */
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
