package com.google.firebase.database;

import com.google.firebase.internal.AppScoped;
import com.google.firebase.internal.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Part of the Firebase Realtime Database stand-in (stubs/; the SDK is not served): the data tree
 * of the running app, kept in memory, and its listeners. A write changes the tree and then tells
 * every listener whose data it changed, on the main thread, as the SDK does.
 */
final class DatabaseStore {

    private Map<String, Object> root = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    static DatabaseStore get() {
        return AppScoped.get(DatabaseStore.class, DatabaseStore::new);
    }

    /** A listener on a query, with what it was last told. */
    private static final class Registration {
        final Query query;
        final Object listener;
        LinkedHashMap<String, Object> children = new LinkedHashMap<>();
        Object value;
        boolean told;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    // ---------------------------------------------------------------- tree

    /** The value stored at the path (a Map for a node with children), or null. */
    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) out.put(e.getKey(), copy(e.getValue()));
        return out;
    }

    /** The value as the database keeps it: no nulls, no empty nodes, lists as nodes keyed by index. */
    static Object clean(Object plain) {
        if (plain instanceof Double && ((Double) plain) == Math.rint((Double) plain) && !Double.isInfinite((Double) plain))
            return ((Double) plain).longValue();
        if (plain instanceof List) {
            Map<String, Object> map = new LinkedHashMap<>();
            List<?> list = (List<?>) plain;
            for (int i = 0; i < list.size(); i++) map.put(String.valueOf(i), list.get(i));
            plain = map;
        }
        if (!(plain instanceof Map)) return plain;
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) plain).entrySet()) {
            Object v = clean(e.getValue());
            if (v != null) map.put(String.valueOf(e.getKey()), v);
        }
        return map.isEmpty() ? null : map;
    }

    static Object normalize(Object value) {
        try {
            return clean(ObjectMapper.toPlain(value, null));
        } catch (RuntimeException e) {
            throw new DatabaseException("Failed to parse node with class " + value.getClass(), e);
        }
    }

    void write(Map<List<String>, Object> changes) {
        List<Runnable> calls;
        synchronized (this) {
            for (Map.Entry<List<String>, Object> e : changes.entrySet()) put(e.getKey(), e.getValue());
            calls = notifyChanged();
        }
        for (Runnable call : calls) AppScoped.onMainThread(call);
    }

    @SuppressWarnings("unchecked")
    private void put(List<String> path, Object value) {
        if (path.isEmpty()) {
            // A plain value such as a string or number at the root empties the whole tree here,
            // where the SDK keeps it as the root's value.
            root = value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
            return;
        }
        Map<String, Object> node = root;
        List<Map<String, Object>> parents = new ArrayList<>();
        for (String key : path.subList(0, path.size() - 1)) {
            parents.add(node);
            Object next = node.get(key);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                node.put(key, next);
            }
            node = (Map<String, Object>) next;
        }
        String last = path.get(path.size() - 1);
        if (value != null) {
            node.put(last, value);
            return;
        }
        node.remove(last);
        // a node left without children is gone
        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
            parents.get(i).remove(path.get(i));
            node = parents.get(i);
        }
    }

    // ---------------------------------------------------------------- listeners

    synchronized void addListener(Query query, Object listener) {
        Registration r = new Registration(query, listener);
        registrations.add(r);
        List<Runnable> calls = new ArrayList<>();
        tell(r, calls);
        for (Runnable call : calls) AppScoped.onMainThread(call);
    }

    synchronized void removeListener(Object listener) {
        // Drops the listener from every query it was added to, where the SDK's removeEventListener
        // acts only on the query it is called on.
        registrations.removeIf(r -> r.listener == listener);
    }

    private List<Runnable> notifyChanged() {
        List<Runnable> calls = new ArrayList<>();
        for (Registration r : registrations) tell(r, calls);
        return calls;
    }

    /** Adds the calls that tell the registration what changed since it was last told. */
    private void tell(Registration r, List<Runnable> calls) {
        LinkedHashMap<String, Object> now = r.query.children(read(r.query.path));
        Object value = r.query.isFiltered() ? (now.isEmpty() ? null : now) : read(r.query.path);
        if (r.listener instanceof ValueEventListener) {
            // the first call comes even when there is no data
            if (!r.told || !Objects.equals(value, r.value)) {
                DataSnapshot snapshot = new DataSnapshot(r.query.getRef(), value, r.query);
                ValueEventListener l = (ValueEventListener) r.listener;
                calls.add(() -> l.onDataChange(snapshot));
            }
            r.told = true;
            r.value = value;
            return;
        }
        // Only added, changed and removed calls are made: a child whose place in the order changes
        // gets no onChildMoved, and onCancelled is never called, unlike the SDK.
        ChildEventListener l = (ChildEventListener) r.listener;
        DatabaseReference ref = r.query.getRef();
        for (Map.Entry<String, Object> e : r.children.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue(), null);
                calls.add(() -> l.onChildRemoved(s));
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue(), null);
            String before = previous;
            if (!r.children.containsKey(e.getKey())) calls.add(() -> l.onChildAdded(s, before));
            else if (!Objects.equals(r.children.get(e.getKey()), e.getValue())) calls.add(() -> l.onChildChanged(s, before));
            previous = e.getKey();
        }
        r.children = now;
    }
}
