/*
 * RxJava mapping step that hands an ArrayList of sessions to SessionHelper.sortSessionList with
 * the direction fixed at construction, then emits that same list object.
 */
package com.zalviren.carbon.provider.helper;

import io.reactivex.functions.Function;

import java.util.ArrayList;

public final class SessionOrderFunction implements Function {

    public final boolean ascending;

    public SessionOrderFunction(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public final Object apply(Object obj) throws Exception {
        boolean ascending = this.ascending;
        // The input must be an ArrayList; any other List type fails this cast.
        ArrayList list = (ArrayList) obj;
        SessionHelper.sortSessionList(ascending, list);
        return list;
    }
}
