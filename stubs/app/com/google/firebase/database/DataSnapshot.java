// Stand-in for Firebase Realtime Database's DataSnapshot: a copy of one node of the in-process tree.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        String last = key;
        for (String s : FirebaseDatabase.segments(new ArrayList<String>(), path)) {
            node = childOf(node, s);
            last = s;
        }
        return new DataSnapshot(last, node);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                out.add(new DataSnapshot(String.valueOf(i), list.get(i)));
            }
        }
        return out;
    }

    /** String, Long, Double, Boolean, Map, List, or a plain class filled through its public fields. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) convert(value, valueType);
    }

    private static Object childOf(Object node, String s) {
        if (node instanceof Map) {
            return ((Map<?, ?>) node).get(s);
        }
        if (node instanceof List && s.matches("\\d+") && Integer.parseInt(s) < ((List<?>) node).size()) {
            return ((List<?>) node).get(Integer.parseInt(s));
        }
        return null;
    }

    private static Object convert(Object v, Class<?> type) {
        if (v == null) {
            return null;
        }
        if (type == String.class) {
            // Any value becomes its string form here, while the real DataSnapshot throws a
            // DatabaseException when a non-string value is read as String.
            return v instanceof String ? v : String.valueOf(v);
        }
        if (type == Long.class || type == long.class) {
            return ((Number) v).longValue();
        }
        if (type == Integer.class || type == int.class) {
            return ((Number) v).intValue();
        }
        if (type == Double.class || type == double.class) {
            return ((Number) v).doubleValue();
        }
        if (type == Boolean.class || type == boolean.class) {
            return v;
        }
        if (type.isInstance(v)) {
            return v;
        }
        if (List.class.isAssignableFrom(type) && v instanceof Map) {
            return new ArrayList<>(((Map<?, ?>) v).values());
        }
        if (!(v instanceof Map)) {
            throw new IllegalArgumentException("Cannot convert " + v + " to " + type.getName());
        }
        try {
            Object out = type.getDeclaredConstructor().newInstance();
            // Only public, non-static, non-final fields are filled, and failures throw
            // IllegalArgumentException; the real mapper also uses getters and setters and throws
            // DatabaseException.
            for (Field f : type.getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    Object fv = convert(((Map<?, ?>) v).get(f.getName()), f.getType());
                    if (fv != null) {
                        f.set(out, fv);
                    }
                }
            }
            return out;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot build " + type.getName(), e);
        }
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
