package com.zalviren.carbon.provider.manager.firestore;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs FirestoreInteractorImpl.prepareConversations on the captured list and returns
 * the same list instance.
 */
public final class PrepareConversationListCallable implements Callable {
	public final List list;

	public PrepareConversationListCallable(List list) {
		this.list = list;
	}

	@Override
	public final Object call() throws Exception {
		FirestoreInteractorImpl.prepareConversations(this.list);
		return this.list;
	}
}
