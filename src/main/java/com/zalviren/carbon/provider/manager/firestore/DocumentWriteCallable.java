/*
 * Defers one writeDocument call on the captured interactor, with the captured value and reference,
 * until call() runs, then returns that same value; only unchecked exceptions can escape.
 */
package com.zalviren.carbon.provider.manager.firestore;

import com.google.firebase.firestore.DocumentReference;

import java.util.concurrent.Callable;

public final class DocumentWriteCallable implements Callable {
	public final FirestoreInteractorImpl interactor;
	public final Object value;
	public final DocumentReference documentRef;

	public DocumentWriteCallable(FirestoreInteractorImpl interactor, Object value, DocumentReference documentRef) {
		this.interactor = interactor;
		this.value = value;
		this.documentRef = documentRef;
	}

	@Override
	public final Object call() {
		this.interactor.writeDocument(this.value, this.documentRef);
		return this.value;
	}
}
