package com.zalviren.carbon.provider.manager.firestore;

import java.util.concurrent.Callable;

/**
 * Runs FirestoreInteractorImpl._lambda$getChatAttendeeUserHolder$109 on the captured array and
 * returns that same array.
 */
public final class ChatAttendeeUserCallable implements Callable {
	public final Long[] userIds;

	public ChatAttendeeUserCallable(Long[] userIds) {
		this.userIds = userIds;
	}

	@Override
	public final Object call() throws Exception {
		FirestoreInteractorImpl._lambda$getChatAttendeeUserHolder$109(this.userIds);
		return this.userIds;
	}
}
