package com.zalviren.carbon.provider.manager.firestore;

import io.reactivex.functions.Function;

import java.util.List;

/**
 * A stateless singleton that runs FirestoreInteractorImpl._lambda$null$62 on the list and returns
 * that same list, not a copy.
 */
public final class ListResultFunction implements Function {
	public static final ListResultFunction instance = new ListResultFunction();

	private ListResultFunction() {}

	@Override
	public final Object apply(Object o) throws Exception {
		List list = (List) o;
		FirestoreInteractorImpl._lambda$null$62(list);
		return list;
	}
}
