package com.google.firebase.firestore;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for com.google.firebase.firestore.FieldValue (Cloud Firestore, not served): values a
 * write works out when it is stored: the time of the write, a removal, array additions and
 * removals, an increment.
 */
public abstract class FieldValue {

    FieldValue() {
    }

    /** Works out the value to store from the one stored before (or null). */
    abstract Object apply(Object old);

    public static FieldValue serverTimestamp() {
        return new FieldValue() {
            @Override
            Object apply(Object old) {
                return com.google.firebase.Timestamp.now();
            }
        };
    }

    public static FieldValue delete() {
        return DELETE;
    }

    static final FieldValue DELETE = new FieldValue() {
        @Override
        Object apply(Object old) {
            return null;
        }
    };

    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue() {
            @Override
            Object apply(Object old) {
                List<Object> list = old instanceof List ? new java.util.ArrayList<>((List<?>) old) : new java.util.ArrayList<>();
                for (Object e : FirestoreStore.plainList(Arrays.asList(elements)))
                    if (list.stream().noneMatch(x -> FirestoreStore.compare(x, e) == 0)) list.add(e);
                return list;
            }
        };
    }

    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue() {
            @Override
            Object apply(Object old) {
                List<Object> list = old instanceof List ? new java.util.ArrayList<>((List<?>) old) : new java.util.ArrayList<>();
                for (Object e : FirestoreStore.plainList(Arrays.asList(elements)))
                    list.removeIf(x -> FirestoreStore.compare(x, e) == 0);
                return list;
            }
        };
    }

    public static FieldValue increment(long l) {
        return new FieldValue() {
            @Override
            Object apply(Object old) {
                if (old instanceof Double) return (Double) old + l;
                return (old instanceof Long ? (Long) old : 0L) + l;
            }
        };
    }
}
