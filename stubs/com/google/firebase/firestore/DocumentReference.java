package com.google.firebase.firestore;


import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.util.Executors;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Stand-in for com.google.firebase.firestore.DocumentReference (Cloud Firestore, not served): a
 * document of the in-memory store, to write, read and listen to. Writes are stored at once and
 * their Tasks are complete.
 */
public class DocumentReference {

    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    /** The path without outer slashes; its segment count must be even (odd: 1) for a document (collection). */
    static String checkPath(String path, int parity) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Provided path must not be empty.");
        String clean = path.replaceAll("^/+|/+$", "");
        if (clean.contains("//") || clean.split("/").length % 2 != parity)
            throw new IllegalArgumentException("Invalid " + (parity == 0 ? "document" : "collection") + " reference: " + path);
        return clean;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference getParent() {
        return new CollectionReference(path.substring(0, path.lastIndexOf('/')));
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(path + "/" + checkPath(collectionPath, 1));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Object value) {
        Object plain = FirestoreStore.plain(value);
        if (!(plain instanceof Map)) throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object");
        return (Map<String, Object>) plain;
    }

    public Task<Void> set(Object data) {
        Map<String, Object> fields = data(data);
        // A FieldValue.delete() in the data just drops that field here, while the SDK throws
        // IllegalArgumentException for it in a set without merge.
        FirestoreStore.get().write(path, old -> FirestoreStore.apply(new LinkedHashMap<>(), fields));
        return Tasks.forResult(null);
    }

    public Task<Void> set(Object data, SetOptions options) {
        Map<String, Object> fields = data(data);
        // options is never read, so every call merges all given fields. This includes
        // SetOptions.mergeFields, which in the SDK limits the write to the named fields.
        FirestoreStore.get().write(path, old -> FirestoreStore.apply(old == null ? new LinkedHashMap<>() : old, fields));
        return Tasks.forResult(null);
    }

    /** Sets each dotted field path; the document must exist. */
    public Task<Void> update(Map<String, Object> data) {
        boolean[] found = {false};
        FirestoreStore.get().write(path, old -> {
            if (old == null) return null;
            found[0] = true;
            for (Map.Entry<String, Object> e : data.entrySet()) {
                Object v = e.getValue() instanceof FieldValue ? e.getValue() : FirestoreStore.plain(e.getValue());
                FirestoreStore.setField(old, e.getKey(), v);
            }
            return old;
        });
        return found[0] ? Tasks.forResult(null)
                : Tasks.forException(new FirebaseFirestoreException("No document to update: " + path, FirebaseFirestoreException.Code.NOT_FOUND));
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        // A trailing field name without a value is dropped here, where the SDK throws
        // IllegalArgumentException for an odd count of field and value arguments.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        return update(data);
    }

    public Task<Void> delete() {
        FirestoreStore.get().write(path, old -> null);
        return Tasks.forResult(null);
    }

    DocumentSnapshot snapshot() {
        return new DocumentSnapshot(this, FirestoreStore.get().read(path));
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return addSnapshotListener(Executors.DEFAULT_CALLBACK_EXECUTOR, listener);
    }

    public ListenerRegistration addSnapshotListener(Executor executor, EventListener<DocumentSnapshot> listener) {
        return FirestoreStore.get().listen(this, executor, listener);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
