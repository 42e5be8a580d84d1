package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import com.google.firebase.internal.AppScoped;
import com.google.firebase.internal.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.UnaryOperator;

/**
 * Part of the Cloud Firestore stand-in (stubs/; the SDK is not served): the documents of the
 * running app, kept in memory by path, and the snapshot listeners. A write changes a document
 * and then tells every listener whose result it changed.
 */
final class FirestoreStore {

    private final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    static FirestoreStore get() {
        return AppScoped.get(FirestoreStore.class, FirestoreStore::new);
    }

    // ---------------------------------------------------------------- values

    private static boolean keep(Object value) {
        return value instanceof Timestamp || value instanceof Date || value instanceof DocumentReference
                || value instanceof FieldValue || value instanceof byte[];
    }

    /** A value as Firestore keeps it: plain values, dates as Timestamps. */
    static Object plain(Object value) {
        return dates(ObjectMapper.toPlain(value, FirestoreStore::keep));
    }

    static List<Object> plainList(List<Object> values) {
        List<Object> out = new ArrayList<>();
        for (Object v : values) out.add(plain(v));
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Object dates(Object v) {
        if (v instanceof Date) return new Timestamp((Date) v);
        if (v instanceof Map) ((Map<String, Object>) v).replaceAll((k, x) -> dates(x));
        if (v instanceof List) ((List<Object>) v).replaceAll(FirestoreStore::dates);
        return v;
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            ((Map<String, Object>) v).forEach((k, x) -> out.put(k, copy(x)));
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object x : (List<?>) v) out.add(copy(x));
            return out;
        }
        return v;
    }

    /** The value at a dotted field path, or MISSING. */
    static Object field(Map<String, Object> data, String path) {
        Object v = data;
        for (String key : path.split("\\.")) {
            if (!(v instanceof Map) || !((Map<?, ?>) v).containsKey(key)) return MISSING;
            v = ((Map<?, ?>) v).get(key);
        }
        return v;
    }

    static final Object MISSING = new Object();

    /** Sets (or with DELETE removes) the value at a dotted field path, working out FieldValues. */
    @SuppressWarnings("unchecked")
    static void setField(Map<String, Object> data, String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> node = data;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = node.get(keys[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                node.put(keys[i], next);
            }
            node = (Map<String, Object>) next;
        }
        String last = keys[keys.length - 1];
        if (value == FieldValue.DELETE) node.remove(last);
        else if (value instanceof FieldValue) node.put(last, ((FieldValue) value).apply(node.get(last)));
        else node.put(last, value);
    }

    /** Writes the data into base (a new map, or the stored document for a merge), working out FieldValues. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> apply(Map<String, Object> base, Map<String, Object> data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object v = e.getValue(), before = base.get(e.getKey());
            if (v == FieldValue.DELETE) base.remove(e.getKey());
            else if (v instanceof FieldValue) base.put(e.getKey(), ((FieldValue) v).apply(before));
            else if (v instanceof Map)
                base.put(e.getKey(), apply(before instanceof Map ? (Map<String, Object>) before : new LinkedHashMap<>(), (Map<String, Object>) v));
            else base.put(e.getKey(), v);
        }
        return base;
    }

    /** Firestore's order of values: null, booleans, numbers, timestamps, strings, bytes, references, arrays, maps. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        // Numbers are compared as doubles, so longs beyond 2^53 can tie and NaN sorts above every
        // number. Firestore places NaN below all other numbers.
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        if (a instanceof String) return ((String) a).compareTo((String) b);
        // Unequal byte arrays are ordered by the text of Arrays.toString, so {9} sorts after {10}
        // because "[9]" > "[10]". Firestore orders bytes by their unsigned byte values.
        if (a instanceof byte[]) return Arrays.equals((byte[]) a, (byte[]) b) ? 0 : Arrays.toString((byte[]) a).compareTo(Arrays.toString((byte[]) b));
        if (a instanceof DocumentReference) return ((DocumentReference) a).getPath().compareTo(((DocumentReference) b).getPath());
        if (a instanceof List) {
            List<Object> x = (List<Object>) a, y = (List<Object>) b;
            for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
                int c = compare(x.get(i), y.get(i));
                if (c != 0) return c;
            }
            return Integer.compare(x.size(), y.size());
        }
        // Maps that are not equal are ordered by hashCode here, where Firestore orders maps by
        // their keys and then by their values.
        return Objects.equals(a, b) ? 0 : Integer.compare(a.hashCode(), b.hashCode());
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof byte[]) return 5;
        if (v instanceof DocumentReference) return 6;
        if (v instanceof List) return 7;
        return 8;
    }

    // ---------------------------------------------------------------- documents

    @SuppressWarnings("unchecked")
    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : (Map<String, Object>) copy(data);
    }

    /** The documents right under a collection, as path -> data. */
    synchronized Map<String, Map<String, Object>> collection(String collectionPath) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        String prefix = collectionPath + "/";
        for (String path : documents.keySet()) {
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0) out.put(path, read(path));
        }
        return out;
    }

    /** Replaces a document with what the change makes of it (null removes it), then tells listeners. */
    void write(String path, UnaryOperator<Map<String, Object>> change) {
        List<Runnable> calls = new ArrayList<>();
        synchronized (this) {
            Map<String, Object> data = change.apply(read(path));
            if (data == null) documents.remove(path);
            else documents.put(path, data);
            for (Registration r : registrations) r.tell(calls);
        }
        for (Runnable call : calls) call.run();
    }

    // ---------------------------------------------------------------- listeners

    ListenerRegistration listen(Object target, Executor executor, EventListener<?> listener) {
        Registration r = new Registration(target, executor, listener);
        List<Runnable> calls = new ArrayList<>();
        synchronized (this) {
            registrations.add(r);
            r.tell(calls);
        }
        for (Runnable call : calls) call.run();
        return () -> {
            synchronized (FirestoreStore.this) {
                registrations.remove(r);
            }
        };
    }

    /** A snapshot listener on a document or a query, with the result it was last told. */
    private static final class Registration {
        final Object target;
        final Executor executor;
        final EventListener<Object> listener;
        List<DocumentSnapshot> last;

        @SuppressWarnings("unchecked")
        Registration(Object target, Executor executor, EventListener<?> listener) {
            this.target = target;
            this.executor = executor;
            this.listener = (EventListener<Object>) listener;
        }

        void tell(List<Runnable> calls) {
            Object value;
            if (target instanceof DocumentReference) {
                DocumentSnapshot now = ((DocumentReference) target).snapshot();
                if (last != null && Objects.equals(last.get(0).getData(), now.getData())) return;
                last = java.util.Collections.singletonList(now);
                value = now;
            } else {
                List<DocumentSnapshot> now = ((Query) target).run();
                List<DocumentChange> changes = new ArrayList<>();
                List<DocumentSnapshot> before = last == null ? new ArrayList<>() : last;
                for (int i = 0; i < before.size(); i++) {
                    if (indexOf(now, before.get(i).getId()) < 0)
                        changes.add(new DocumentChange(before.get(i), DocumentChange.Type.REMOVED, i, -1));
                }
                for (int i = 0; i < now.size(); i++) {
                    int old = indexOf(before, now.get(i).getId());
                    if (old < 0) changes.add(new DocumentChange(now.get(i), DocumentChange.Type.ADDED, -1, i));
                    else if (!Objects.equals(before.get(old).getData(), now.get(i).getData()))
                        changes.add(new DocumentChange(now.get(i), DocumentChange.Type.MODIFIED, old, i));
                }
                if (last != null && changes.isEmpty()) return;
                last = now;
                value = new QuerySnapshot(now, changes);
            }
            calls.add(() -> executor.execute(() -> listener.onEvent(value, null)));
        }

        private static int indexOf(List<DocumentSnapshot> list, String id) {
            for (int i = 0; i < list.size(); i++) if (list.get(i).getId().equals(id)) return i;
            return -1;
        }
    }
}
