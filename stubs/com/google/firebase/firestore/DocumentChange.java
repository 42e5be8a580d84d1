package com.google.firebase.firestore;

/**
 * Stand-in for com.google.firebase.firestore.DocumentChange (Cloud Firestore, not served): how a
 * document of a listened query changed since the last snapshot.
 */
public class DocumentChange {

    /** The kind of change. */
    public enum Type {
        ADDED,
        MODIFIED,
        REMOVED
    }

    private final DocumentSnapshot document;
    private final Type type;
    private final int oldIndex;
    private final int newIndex;

    DocumentChange(DocumentSnapshot document, Type type, int oldIndex, int newIndex) {
        this.document = document;
        this.type = type;
        this.oldIndex = oldIndex;
        this.newIndex = newIndex;
    }

    public QueryDocumentSnapshot getDocument() {
        return (QueryDocumentSnapshot) document;
    }

    public Type getType() {
        return type;
    }

    public int getOldIndex() {
        return oldIndex;
    }

    public int getNewIndex() {
        return newIndex;
    }
}
