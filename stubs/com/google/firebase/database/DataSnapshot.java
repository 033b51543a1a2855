// Stand-in for Firebase Realtime Database's DataSnapshot (see FirebaseDatabase.java): an
// unchanging copy of the tree at one path, read as plain values or mapped into a model class.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    /** A String/Long/Double/Boolean leaf, a (key-ordered) Map of children, or null for no data. */
    private final Object tree;

    DataSnapshot(String key, Object tree) {
        this.key = key;
        this.tree = tree;
    }

    /** The last segment of the path; null for the root. */
    public String getKey() {
        return key;
    }

    public boolean exists() {
        return tree != null;
    }

    public DataSnapshot child(String path) {
        Object node = tree;
        List<String> segments = FirebaseDatabase.parsePath(path);
        for (String segment : segments) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return new DataSnapshot(segments.isEmpty() ? key : segments.get(segments.size() - 1), node);
    }

    /** The children in key order (none for a leaf or no data). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (tree instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) tree).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    /**
     * The data as String, Long, Double, Boolean, Map&lt;String, Object&gt; or, for children keyed
     * 0, 1, 2, ... (the way a List is stored), List&lt;Object&gt;; null when there is none.
     */
    public Object getValue() {
        return ClassMapper.toPlain(tree);
    }

    /** The data mapped into valueType: no-argument constructor, then setters or fields by property name. */
    public <T> T getValue(Class<T> valueType) {
        return ClassMapper.convert(ClassMapper.toPlain(tree), valueType);
    }
}
