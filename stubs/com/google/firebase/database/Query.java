// Stand-in for Firebase Realtime Database's Query (see FirebaseDatabase.java): reads of the data
// at one path of the in-process tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** The data here now. */
    public Task<DataSnapshot> get() {
        return Tasks.forResult(FirebaseDatabase.snapshot(path, database.copyAt(path)));
    }

    /** Called with the data here now, then again each time it changes, until removed. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener, false);
        return listener;
    }

    /** Called once, with the data here now. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(path, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }
}
