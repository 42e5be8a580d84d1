/*
 * RxJava mapping step that hands an event list to EventHelper.updateEventListDetailFromRealm and
 * then emits that same list object; one shared stateless INSTANCE serves every caller.
 */
package com.zalviren.carbon.provider.helper;

import io.reactivex.functions.Function;

import java.util.List;

public final class EventListDetailFunction implements Function {

    public static final EventListDetailFunction INSTANCE = new EventListDetailFunction();

    @Override
    public final Object apply(Object obj) throws Exception {
        List list = (List) obj;
        EventHelper.updateEventListDetailFromRealm(list);
        return list;
    }

    private EventListDetailFunction() {
    }
}
