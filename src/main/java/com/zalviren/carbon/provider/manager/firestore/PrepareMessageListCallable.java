package com.zalviren.carbon.provider.manager.firestore;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs FirestoreInteractorImpl.prepareMessages on the captured list and returns the
 * same list instance.
 */
public final class PrepareMessageListCallable implements Callable {
	public final List list;

	public PrepareMessageListCallable(List list) {
		this.list = list;
	}

	@Override
	public final Object call() throws Exception {
		FirestoreInteractorImpl.prepareMessages(this.list);
		return this.list;
	}
}
