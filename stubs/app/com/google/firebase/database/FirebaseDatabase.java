// Stand-in for Firebase Realtime Database's FirebaseDatabase: one tree of values held in this process.
// Nodes are maps keyed by path segment; listeners run later on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final Map<String, Object> root = new TreeMap<>();
    private final List<DatabaseReference> watched = new ArrayList<>();
    private final List<ValueEventListener> watchers = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    static List<String> segments(List<String> base, String path) {
        List<String> out = new ArrayList<>(base);
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out;
    }

    /** A copy of the value at path, or null. */
    synchronized Object read(List<String> path) {
        Object node = root;
        for (String s : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(s);
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    void write(List<String> path, Object value) {
        Object stored = toStored(value);
        synchronized (this) {
            if (path.isEmpty()) {
                root.clear();
                if (stored instanceof Map) {
                    root.putAll((Map<String, Object>) stored);
                }
            } else {
                List<Map<String, Object>> parents = new ArrayList<>();
                Map<String, Object> node = root;
                for (String s : path.subList(0, path.size() - 1)) {
                    parents.add(node);
                    Object next = node.get(s);
                    if (!(next instanceof Map)) {
                        if (stored == null) {
                            return;
                        }
                        next = new TreeMap<String, Object>();
                        node.put(s, next);
                    }
                    node = (Map<String, Object>) next;
                }
                String last = path.get(path.size() - 1);
                if (stored == null) {
                    node.remove(last);
                    // no empty nodes: drop parents left empty
                    for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                        parents.get(i).remove(path.get(i));
                        node = parents.get(i);
                    }
                } else {
                    node.put(last, stored);
                }
            }
        }
        // Listeners at, above or below the path fire even when the stored value did not change;
        // the real database raises no event for an unchanged value.
        changed(path);
    }

    synchronized void listen(DatabaseReference ref, ValueEventListener listener) {
        watched.add(ref);
        watchers.add(listener);
    }

    private void changed(List<String> path) {
        List<DatabaseReference> refs = new ArrayList<>();
        List<ValueEventListener> ls = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < watched.size(); i++) {
                List<String> p = watched.get(i).path;
                int n = Math.min(p.size(), path.size());
                if (p.subList(0, n).equals(path.subList(0, n))) {
                    refs.add(watched.get(i));
                    ls.add(watchers.get(i));
                }
            }
        }
        for (int i = 0; i < refs.size(); i++) {
            deliver(refs.get(i), ls.get(i));
        }
    }

    /** Reads the value now; the listener gets it later on the main looper. */
    void deliver(DatabaseReference ref, final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(ref.getKey(), read(ref.path));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    /** Values kept in the tree: String, Long, Double, Boolean, List and maps; plain objects become maps. */
    @SuppressWarnings("unchecked")
    static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        // Arrays are accepted and kept as lists here, while the real Realtime Database rejects
        // arrays and asks for Lists instead.
        if (value instanceof List || value.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            for (Object o : value instanceof List ? (List<Object>) value : Arrays.asList((Object[]) value)) {
                out.add(toStored(o));
            }
            return out;
        }
        Map<String, Object> out = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = toStored(e.getValue());
                if (v != null) {
                    // Keys of any type are stored by their string form; the real database refuses
                    // maps with non-string keys.
                    out.put(String.valueOf(e.getKey()), v);
                }
            }
        } else {
            // Only public fields are read here; the real serializer also reads public getters.
            for (Field f : value.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                try {
                    Object v = toStored(f.get(value));
                    if (v != null) {
                        out.put(f.getName(), v);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return out.isEmpty() ? null : out;
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object node) {
        if (node instanceof Map) {
            Map<String, Object> out = new TreeMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                out.put(e.getKey(), copy(e.getValue()));
            }
            return out;
        }
        if (node instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) node) {
                out.add(copy(o));
            }
            return out;
        }
        return node;
    }
}
