package com.zalviren.carbon.provider.manager.firestore;

import com.zalviren.carbon.model.entity.GroupChatMessage;
import com.zalviren.carbon.model.groupchat.GroupChatMessageStateHolder;
import com.google.firebase.firestore.DocumentReference;

import java.util.concurrent.Callable;

/**
 * Runs FirestoreInteractorImpl.writeGroupChatMessage on the three captured values and
 * then returns the same message instance. Any exception it throws propagates out of call().
 */
public final class CreateGroupChatMessageCallable implements Callable {
	public final GroupChatMessage message;
	public final DocumentReference documentRef;
	public final GroupChatMessageStateHolder stateHolder;

	public CreateGroupChatMessageCallable(GroupChatMessage message, DocumentReference documentRef, GroupChatMessageStateHolder stateHolder) {
		this.message = message;
		this.documentRef = documentRef;
		this.stateHolder = stateHolder;
	}

	@Override
	public final Object call() throws Exception {
		FirestoreInteractorImpl.writeGroupChatMessage(this.message, this.documentRef, this.stateHolder);
		return this.message;
	}
}
