package com.zalviren.carbon.provider.manager.firestore;

import io.reactivex.functions.Function;

import java.util.List;

/**
 * A stateless singleton that runs FirestoreInteractorImpl.removeDeletedMessages on the list and returns
 * that same list, not a copy.
 */
public final class ListResultFunction implements Function {
	public static final ListResultFunction instance = new ListResultFunction();

	private ListResultFunction() {}

	@Override
	public final Object apply(Object o) throws Exception {
		List list = (List) o;
		FirestoreInteractorImpl.removeDeletedMessages(list);
		return list;
	}
}
