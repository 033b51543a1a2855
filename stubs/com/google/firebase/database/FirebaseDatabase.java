// Stand-in for Firebase Realtime Database (a server that can't be had here): one JSON-like tree
// kept in this process. Writes (setValue, updateChildren, removeValue) change it at once and
// return finished play-services Tasks; reads (get, value listeners) see every write made so far,
// and value listeners are called again, on the main thread as with the real SDK, whenever the
// data at their path changes. Values are mapped to and from the tree by ClassMapper. Nothing is
// kept on disk, so setPersistenceEnabled only records the setting.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    /** The whole database: a Map of children (see ClassMapper.toTree), a leaf, or null when empty. */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private boolean persistenceEnabled;
    private final Random random = new Random();
    private long lastPushTime;
    private final int[] lastPushRandom = new int[12];
    private Handler mainHandler;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public synchronized void setPersistenceEnabled(boolean isEnabled) {
        persistenceEnabled = isEnabled;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    // ---- paths and keys ----

    /** "a/b//c" -> [a, b, c]; a segment may not contain '.', '#', '$', '[' or ']'. */
    static List<String> parsePath(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (!isValidKey(segment)) {
                throw new DatabaseException("Invalid Firebase Database path: " + path
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
            segments.add(segment);
        }
        return segments;
    }

    static void validateKey(String key) {
        if (key.isEmpty() || key.indexOf('/') >= 0 || !isValidKey(key)) {
            throw new DatabaseException("Invalid key: " + key + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
        }
    }

    private static boolean isValidKey(String key) {
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c < 0x20 || c == 0x7f) {
                return false;
            }
        }
        return true;
    }

    /**
     * A new 20-character child key: 8 characters of the time in ms, then 12 random ones (the
     * previous 12 plus one within the same ms), so keys made later sort after earlier ones.
     */
    synchronized String newPushKey() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) {
                lastPushRandom[i] = random.nextInt(64);
            }
        } else {
            int i = 11;
            for (; i >= 0 && lastPushRandom[i] == 63; i--) {
                lastPushRandom[i] = 0;
            }
            if (i >= 0) {
                lastPushRandom[i]++;
            }
        }
        for (int i = 0; i < 12; i++) {
            key[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
        }
        return new String(key);
    }

    // ---- the tree ----

    /** Sets each path's node (null removes it), then tells the listeners whose data changed. */
    synchronized void write(Map<List<String>, Object> nodes) {
        for (Map.Entry<List<String>, Object> entry : nodes.entrySet()) {
            root = setAt(root, entry.getKey(), 0, entry.getValue());
        }
        for (Registration registration : registrations) {
            Object current = copyAt(registration.path);
            if (!Objects.equals(current, registration.lastValue)) {
                registration.lastValue = current;
                deliver(registration, snapshot(registration.path, current));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object setAt(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        Map<String, Object> children = node instanceof Map ? (Map<String, Object>) node : ClassMapper.newChildren();
        String key = path.get(depth);
        Object child = setAt(children.get(key), path, depth + 1, value);
        if (child == null) {
            children.remove(key);
        } else {
            children.put(key, child);
        }
        return children.isEmpty() ? null : children;
    }

    /** A private copy of the node at path (null when there is none). */
    synchronized Object copyAt(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return copy(node);
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> children = ClassMapper.newChildren();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            children.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return children;
    }

    static DataSnapshot snapshot(List<String> path, Object node) {
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), node);
    }

    // ---- listeners ----

    synchronized void addListener(List<String> path, ValueEventListener listener, boolean once) {
        Object current = copyAt(path);
        Registration registration = new Registration(path, listener);
        registration.lastValue = current;
        if (!once) {
            registrations.add(registration);
        }
        deliver(registration, snapshot(path, current));
    }

    synchronized void removeListener(List<String> path, ValueEventListener listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.path.equals(path) && registration.listener == listener) {
                registration.removed = true;
                registrations.remove(registration);
            }
        }
    }

    private void deliver(Registration registration, DataSnapshot snapshot) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(() -> {
            if (!registration.removed) {
                registration.listener.onDataChange(snapshot);
            }
        });
    }

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;
        Object lastValue;
        volatile boolean removed;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
