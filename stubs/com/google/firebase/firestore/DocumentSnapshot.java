package com.google.firebase.firestore;

import com.google.firebase.internal.ObjectMapper;

import java.util.Map;

/**
 * Stand-in for com.google.firebase.firestore.DocumentSnapshot (Cloud Firestore, not served): a
 * document's fields when it was read, as plain values or as an object of a class.
 */
public class DocumentSnapshot {

    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public boolean exists() {
        return data != null;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return data == null ? null : (Map<String, Object>) FirestoreStore.copy(data);
    }

    /** The value at a dotted field path, or null. */
    public Object get(String field) {
        if (data == null) return null;
        Object v = FirestoreStore.field(data, field);
        return v == FirestoreStore.MISSING ? null : FirestoreStore.copy(v);
    }

    public String getString(String field) {
        // A value that is not a String fails here with a ClassCastException, where the SDK throws
        // a RuntimeException naming the field.
        return (String) get(field);
    }

    public Long getLong(String field) {
        Number n = (Number) get(field);
        return n == null ? null : n.longValue();
    }

    public <T> T toObject(Class<T> valueType) {
        if (data == null) return null;
        try {
            return ObjectMapper.fromPlain(getData(), valueType);
        } catch (RuntimeException e) {
            throw new RuntimeException("Could not deserialize object to " + valueType.getName(), e);
        }
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{key=" + reference.getPath() + ", data=" + data + "}";
    }
}
