/*
 * Wraps MyEventListPresenterImpl.registerChangeListener as an RxJava Function, so the presenter's
 * map step hands each loaded RealmResults to the presenter and continues with the same object.
 */
package com.zalviren.carbon.view.home.pages.events.list.my;

import com.zalviren.carbon.model.realm.RealmMyEvents;

import io.reactivex.functions.Function;
import io.realm.RealmResults;

// registers the change listener on the loaded results and passes them on unchanged
public final class MyEventListResultsFunction implements Function<RealmResults<RealmMyEvents>, RealmResults<RealmMyEvents>> {

    public final MyEventListPresenterImpl presenter;

    public MyEventListResultsFunction(MyEventListPresenterImpl presenter) {
        this.presenter = presenter;
    }

    @Override
    public final RealmResults<RealmMyEvents> apply(RealmResults<RealmMyEvents> results) {
        MyEventListPresenterImpl presenter = this.presenter;
        // The presenter keeps these results only if no listener is attached yet.
        presenter.registerChangeListener(results);
        return results;
    }
}
