package com.zalviren.carbon.provider.manager.firestore;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs FirestoreInteractorImpl._lambda$prepareConversationList$38 on the captured list and returns
 * the same list instance.
 */
public final class PrepareConversationListCallable implements Callable {
	public final List list;

	public PrepareConversationListCallable(List list) {
		this.list = list;
	}

	@Override
	public final Object call() throws Exception {
		FirestoreInteractorImpl._lambda$prepareConversationList$38(this.list);
		return this.list;
	}
}
