package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for com.google.firebase.database.Query (Firebase Realtime Database, not served): the
 * children of a place, ordered by key or by a child's value, bounded and limited, read once or
 * listened to, over the in-memory store.
 */
public class Query {

    final List<String> path;
    private final String orderByChild;
    private final Object start;
    private final Object end;
    private final int limit;
    private final boolean limitLast;

    Query(List<String> path) {
        this(path, null, null, null, 0, false);
    }

    private Query(List<String> path, String orderByChild, Object start, Object end, int limit, boolean limitLast) {
        this.path = Collections.unmodifiableList(path);
        this.orderByChild = orderByChild;
        this.start = start;
        this.end = end;
        this.limit = limit;
        this.limitLast = limitLast;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    public Query orderByChild(String path) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Can't pass null or empty path to orderByChild()");
        // Only null and empty paths are rejected here. A second orderByChild silently replaces the
        // first. The SDK throws IllegalArgumentException for a second orderBy call, and also for
        // paths with characters such as '.', '#', '$', '[' or ']'.
        return new Query(this.path, path, start, end, limit, limitLast);
    }

    public Query startAt(double value) {
        // Calling startAt or equalTo again silently replaces the earlier start bound. The SDK
        // throws IllegalArgumentException when a start is set twice.
        return new Query(path, orderByChild, value, end, limit, limitLast);
    }

    public Query startAt(String value) {
        return new Query(path, orderByChild, value, end, limit, limitLast);
    }

    public Query endAt(double value) {
        return new Query(path, orderByChild, start, value, limit, limitLast);
    }

    public Query equalTo(String value) {
        return new Query(path, orderByChild, value, value, limit, limitLast);
    }

    public Query equalTo(double value) {
        return new Query(path, orderByChild, value, value, limit, limitLast);
    }

    public Query limitToFirst(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("Limit must be a positive integer!");
        // A later limitToFirst or limitToLast silently replaces an earlier limit, where the SDK
        // throws IllegalArgumentException for a query that already has a limit.
        return new Query(path, orderByChild, start, end, limit, false);
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("Limit must be a positive integer!");
        return new Query(path, orderByChild, start, end, limit, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        if (listener == null) throw new NullPointerException("listener must not be null");
        DatabaseStore.get().addListener(this, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        if (listener == null) throw new NullPointerException("listener must not be null");
        DatabaseStore.get().addListener(this, listener);
        return listener;
    }

    /** Told the data once, then forgotten. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        if (listener == null) throw new NullPointerException("listener must not be null");
        DatabaseStore.get().addListener(this, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                DatabaseStore.get().removeListener(this);
                listener.onDataChange(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                DatabaseStore.get().removeListener(this);
                listener.onCancelled(error);
            }
        });
    }

    public void removeEventListener(ValueEventListener listener) {
        DatabaseStore.get().removeListener(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        DatabaseStore.get().removeListener(listener);
    }

    boolean isFiltered() {
        return start != null || end != null || limit > 0;
    }

    /** The children of a node value in this query's order, bounds and limit. */
    LinkedHashMap<String, Object> children(Object node) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        if (!(node instanceof Map)) return out;
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet())
            entries.add(new java.util.AbstractMap.SimpleEntry<>(String.valueOf(e.getKey()), e.getValue()));
        Comparator<Map.Entry<String, Object>> byKey = (a, b) -> compareKeys(a.getKey(), b.getKey());
        Comparator<Map.Entry<String, Object>> order = orderByChild == null ? byKey
                : ((Comparator<Map.Entry<String, Object>>) (a, b) -> compareValues(orderValue(a), orderValue(b))).thenComparing(byKey);
        entries.sort(order);
        entries.removeIf(e -> (start != null && compareValues(orderValue(e), start) < 0)
                || (end != null && compareValues(orderValue(e), end) > 0));
        if (limit > 0 && entries.size() > limit)
            entries = limitLast ? entries.subList(entries.size() - limit, entries.size()) : entries.subList(0, limit);
        for (Map.Entry<String, Object> e : entries) out.put(e.getKey(), e.getValue());
        return out;
    }

    private Object orderValue(Map.Entry<String, Object> entry) {
        if (orderByChild == null) return entry.getKey();
        Object v = entry.getValue();
        for (String key : orderByChild.split("/")) v = v instanceof Map ? ((Map<?, ?>) v).get(key) : null;
        return v;
    }

    /** Keys that are integers come first, by number; then the others, as text. */
    static int compareKeys(String a, String b) {
        Long x = asInt(a), y = asInt(b);
        if (x != null && y != null) return Long.compare(x, y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    }

    private static Long asInt(String key) {
        try {
            long v = Long.parseLong(key);
            return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE && String.valueOf(v).equals(key) ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** null, then false, true, numbers, strings, then nodes. */
    private static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        return 4;
    }
}
