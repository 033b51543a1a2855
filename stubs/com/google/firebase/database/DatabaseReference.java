// Stand-in for Firebase Realtime Database's DatabaseReference (see FirebaseDatabase.java): one
// path of the in-process tree, and the writes to it.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    /** The reference at path below this one; path may hold several '/'-separated segments. */
    public DatabaseReference child(String path) {
        List<String> childPath = new ArrayList<>(this.path);
        childPath.addAll(FirebaseDatabase.parsePath(path));
        return new DatabaseReference(database, Collections.unmodifiableList(childPath));
    }

    /** A child at a new key that sorts after every key push() made before it. */
    public DatabaseReference push() {
        return child(database.newPushKey());
    }

    /** The last segment of the path; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Replaces the data here with value (null removes it). */
    public Task<Void> setValue(Object value) {
        database.write(Collections.singletonMap(path, ClassMapper.toTree(value)));
        return Tasks.forResult(null);
    }

    /** Sets each child path (which may hold '/') to its value at once; other children stay. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> nodes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            nodes.put(child(entry.getKey()).path, ClassMapper.toTree(entry.getValue()));
        }
        database.write(nodes);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
