package com.google.firebase.database;

import com.google.firebase.internal.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database, not
 * served): the data at a place when it was read, as plain values or as an object of a class.
 */
public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;
    private final Query order;

    DataSnapshot(DatabaseReference ref, Object value, Query order) {
        this.ref = ref;
        this.value = value;
        this.order = order != null ? order : ref;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        Object v = value;
        for (String key : DatabaseReference.split(path)) v = v instanceof Map ? ((Map<?, ?>) v).get(key) : null;
        return new DataSnapshot(ref.child(path), v, null);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : order.children(value).entrySet())
            children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue(), null));
        return children;
    }

    /** String, Boolean, Long, Double, Map or List (a node whose keys are 0..n-1), or null. */
    public Object getValue() {
        return plain(value);
    }

    /**
     * Unlike Firebase's DataSnapshot, this stub has no getValue(GenericTypeIndicator) overload, no
     * getPriority and no hasChildren, so generic collections come only through getValue() or a
     * plain class.
     */
    public <T> T getValue(Class<T> valueType) {
        try {
            return ObjectMapper.fromPlain(plain(value), valueType);
        } catch (RuntimeException e) {
            throw new DatabaseException("Failed to convert value to " + valueType.getName(), e);
        }
    }

    private static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        boolean indexed = true;
        for (Object key : map.keySet()) {
            String k = String.valueOf(key);
            if (!k.matches("0|[1-9][0-9]{0,8}")) {
                indexed = false;
                break;
            }
            max = Math.max(max, Integer.parseInt(k));
        }
        if (indexed && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(plain(map.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) out.put(String.valueOf(e.getKey()), plain(e.getValue()));
        return out;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
