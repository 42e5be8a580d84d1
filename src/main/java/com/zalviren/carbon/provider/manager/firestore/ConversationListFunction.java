package com.zalviren.carbon.provider.manager.firestore;

import io.reactivex.functions.Function;

import java.util.List;

/**
 * A stateless singleton that runs FirestoreInteractorImpl.removeLeftConversations and returns the same
 * list. An input that is not a List fails with ClassCastException.
 */
public final class ConversationListFunction implements Function {
	public static final ConversationListFunction instance = new ConversationListFunction();

	private ConversationListFunction() {}

	@Override
	public final Object apply(Object o) throws Exception {
		List list = (List) o;
		FirestoreInteractorImpl.removeLeftConversations(list);
		return list;
	}
}
