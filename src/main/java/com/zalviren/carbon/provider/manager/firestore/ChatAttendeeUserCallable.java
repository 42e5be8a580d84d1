package com.zalviren.carbon.provider.manager.firestore;

import java.util.concurrent.Callable;

/**
 * Runs FirestoreInteractorImpl.sortUserIds on the captured array and
 * returns that same array.
 */
public final class ChatAttendeeUserCallable implements Callable {
	public final Long[] userIds;

	public ChatAttendeeUserCallable(Long[] userIds) {
		this.userIds = userIds;
	}

	@Override
	public final Object call() throws Exception {
		FirestoreInteractorImpl.sortUserIds(this.userIds);
		return this.userIds;
	}
}
