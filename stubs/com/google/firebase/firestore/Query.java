/*
 * Extra cursor values past the orderBy fields are ignored here (the loop stops at the shorter
 * list), while Firestore throws when startAfter gets more values than there are orderBy clauses.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.util.Executors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Predicate;

/**
 * Stand-in for com.google.firebase.firestore.Query (Cloud Firestore, not served): the documents
 * of a collection that pass the filters (a document without the field never passes), ordered by
 * the given fields and then by id, cut at a cursor and a limit; read once or listened to.
 */
public class Query {

    /** The direction of an orderBy. */
    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final String path;
    private final List<Predicate<Map<String, Object>>> filters;
    private final List<String> orderFields;
    private final List<Direction> directions;
    private final Object[] startAfter;
    private final long limit;

    Query(String path) {
        this(path, Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), null, -1);
    }

    private Query(String path, List<Predicate<Map<String, Object>>> filters, List<String> orderFields,
                  List<Direction> directions, Object[] startAfter, long limit) {
        this.path = path;
        this.filters = filters;
        this.orderFields = orderFields;
        this.directions = directions;
        this.startAfter = startAfter;
        this.limit = limit;
    }

    private Query where(String field, Predicate<Object> test) {
        List<Predicate<Map<String, Object>>> list = new ArrayList<>(filters);
        list.add(data -> {
            Object v = FirestoreStore.field(data, field);
            return v != FirestoreStore.MISSING && test.test(v);
        });
        return new Query(path, list, orderFields, directions, startAfter, limit);
    }

    private static int compare(Object a, Object b) {
        return FirestoreStore.compare(a, FirestoreStore.plain(b));
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, v -> compare(v, value) == 0);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, v -> sameKind(v, value) && compare(v, value) > 0);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, v -> sameKind(v, value) && compare(v, value) >= 0);
    }

    public Query whereLessThan(String field, Object value) {
        return where(field, v -> sameKind(v, value) && compare(v, value) < 0);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, v -> sameKind(v, value) && compare(v, value) <= 0);
    }

    public Query whereArrayContains(String field, Object value) {
        return where(field, v -> v instanceof List && ((List<?>) v).stream().anyMatch(x -> compare(x, value) == 0));
    }

    public Query whereIn(String field, List<?> values) {
        // Any number of values is accepted, and an empty list just matches nothing, whereas
        // Firestore rejects an empty in list.
        return where(field, v -> values.stream().anyMatch(x -> compare(v, x) == 0));
    }

    /** Ranges only match values of the same kind (numbers with numbers, text with text). */
    private static boolean sameKind(Object v, Object value) {
        Object w = FirestoreStore.plain(value);
        return (v instanceof Number && w instanceof Number) || (v != null && w != null && v.getClass() == w.getClass());
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<String> fields = new ArrayList<>(orderFields);
        fields.add(field);
        List<Direction> dirs = new ArrayList<>(directions);
        dirs.add(direction);
        return new Query(path, filters, fields, dirs, startAfter, limit);
    }

    /** Starts after the documents whose orderBy values are these (or come before them). */
    public Query startAfter(Object... fieldValues) {
        return new Query(path, filters, orderFields, directions, fieldValues, limit);
    }

    public Query limit(long limit) {
        if (limit <= 0) throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        return new Query(path, filters, orderFields, directions, startAfter, limit);
    }

    /** The documents of the query now. */
    List<DocumentSnapshot> run() {
        List<DocumentSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : FirestoreStore.get().collection(path).entrySet()) {
            Map<String, Object> data = e.getValue();
            if (filters.stream().allMatch(f -> f.test(data))
                    && orderFields.stream().allMatch(f -> FirestoreStore.field(data, f) != FirestoreStore.MISSING))
                out.add(new QueryDocumentSnapshot(new DocumentReference(e.getKey()), data));
        }
        Comparator<DocumentSnapshot> order = (a, b) -> {
            for (int i = 0; i < orderFields.size(); i++) {
                int c = FirestoreStore.compare(FirestoreStore.field(a.getData(), orderFields.get(i)),
                        FirestoreStore.field(b.getData(), orderFields.get(i)));
                if (c != 0) return directions.get(i) == Direction.DESCENDING ? -c : c;
            }
            int c = a.getId().compareTo(b.getId());
            return !directions.isEmpty() && directions.get(directions.size() - 1) == Direction.DESCENDING ? -c : c;
        };
        out.sort(order);
        if (startAfter != null) out.removeIf(d -> {
            // Cursor values beyond the orderBy fields are skipped here; Firestore rejects such a
            // cursor instead.
            for (int i = 0; i < Math.min(startAfter.length, orderFields.size()); i++) {
                int c = compare(FirestoreStore.field(d.getData(), orderFields.get(i)), startAfter[i]);
                if (directions.get(i) == Direction.DESCENDING) c = -c;
                if (c != 0) return c < 0;
            }
            return true;
        });
        if (limit > 0 && out.size() > limit) out = new ArrayList<>(out.subList(0, (int) limit));
        return out;
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> docs = run();
        List<DocumentChange> changes = new ArrayList<>();
        for (int i = 0; i < docs.size(); i++) changes.add(new DocumentChange(docs.get(i), DocumentChange.Type.ADDED, -1, i));
        // The task is already complete when returned, while Firestore's get() finishes later,
        // after reading its cache or the server.
        return Tasks.forResult(new QuerySnapshot(docs, changes));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return addSnapshotListener(Executors.DEFAULT_CALLBACK_EXECUTOR, listener);
    }

    public ListenerRegistration addSnapshotListener(Executor executor, EventListener<QuerySnapshot> listener) {
        return FirestoreStore.get().listen(this, executor, listener);
    }
}
