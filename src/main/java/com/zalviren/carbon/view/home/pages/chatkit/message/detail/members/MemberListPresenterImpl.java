/*
 * Presenter for the member list, built on the base attendee-list presenter. It reacts to event-bus
 * events: attendee-list and connection-list updates trigger a debounced reload of the items the
 * view currently shows, read fresh from Realm by id. A single connection update is pushed straight
 * to the matching view item after the base handling.
 */
package com.zalviren.carbon.view.home.pages.chatkit.message.detail.members;

import com.zalviren.carbon.model.entity.Attendee;
import com.zalviren.carbon.model.entity.AttendeeItem;
import com.zalviren.carbon.model.entity.Connection;
import com.zalviren.carbon.model.event.UpdateAttendeeListEvent;
import com.zalviren.carbon.model.event.UpdateConnectionEvent;
import com.zalviren.carbon.model.event.UpdateConnectionListEvent;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.attendee.AttendeeInteractor;
import com.zalviren.carbon.provider.network.interactor.connection.ConnectionInteractor;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.view.home.pages.events.attendeelist.base.BaseAttendeeListPresenterImpl;
import com.google.common.eventbus.Subscribe;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.widget.FrameSingleObserver;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MemberListPresenterImpl extends BaseAttendeeListPresenterImpl<AttendeeItem, MemberListView> implements MemberListPresenter {

    public MemberListPresenterImpl(EventInteractor eventInteractor, AttendeeInteractor attendeeInteractor, ConnectionInteractor connectionInteractor) {
        super(eventInteractor, attendeeInteractor, connectionInteractor);
    }

    /**
     * Clearing before adding cancels a reload still waiting on its timer. Any number of update
     * events within one second therefore yield one reload. The timer runs on the computation
     * scheduler, so the Realm read happens off the main thread, and the result is delivered on the
     * main thread.
     */
    private synchronized void executeListUpdate() {
        clearListOperationsDisposable();

        // reload the shown items from Realm after a short delay
        addListOperationsDisposable(Completable
                .timer(1L, TimeUnit.SECONDS, Schedulers.computation())
                .andThen(Single
                        .create(new SingleOnSubscribe<ArrayList<AttendeeItem>>() {
                            @Override
                            public void subscribe(SingleEmitter<ArrayList<AttendeeItem>> emitter) throws Exception {
                                // Works on a copy of the view's list, so later changes to the
                                // view's list do not affect this iteration.
                                ArrayList<AttendeeItem> itemList = new ArrayList<AttendeeItem>(view.getLastList());

                                if (ListUtils.isEmptyCollection(itemList)) {
                                    // An empty current list yields an empty result, which is still
                                    // passed to fillItemList.
                                    emitter.onSuccess(new ArrayList<AttendeeItem>());
                                } else {
                                    ArrayList<AttendeeItem> payload = new ArrayList<>();
                                    List<Long> idList = new ArrayList<>();

                                    for (int i = 0, size = itemList.size(); i < size; i++) {
                                        idList.add(itemList.get(i).getId());
                                    }

                                    // The first item's type decides which Realm class is queried
                                    // for every id. If the first item is an Attendee, all ids are
                                    // looked up as Attendee. If it is neither type, the payload
                                    // stays empty and the view receives an empty list.
                                    AttendeeItem firstItem = itemList.get(0);

                                    // try-with-resources closes this worker-thread Realm instance.
                                    // The results pass through copyArrayListProperties before the
                                    // block ends.
                                    try (Realm realm = Realm.getDefaultInstance()) {
                                        if (firstItem instanceof Attendee) {
                                            ArrayList<Attendee> attendees = RealmInteractorImpl.copyArrayListProperties(realm, RealmInteractorImpl.getRealmResultsByIds(realm, Attendee.class, idList));

                                            if (ListUtils.isNotEmptyCollection(attendees)) {
                                                payload.addAll(attendees);
                                            }
                                        } else if (firstItem instanceof Connection) {
                                            ArrayList<Connection> connections = RealmInteractorImpl.copyArrayListProperties(realm, RealmInteractorImpl.getRealmResultsByIds(realm, Connection.class, idList));

                                            if (ListUtils.isNotEmptyCollection(connections)) {
                                                payload.addAll(connections);
                                            }
                                        }
                                    }

                                    emitter.onSuccess(payload);
                                }
                            }
                        }))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new FrameSingleObserver<ArrayList<AttendeeItem>>() {
                    @Override
                    public void onSuccess(ArrayList<AttendeeItem> itemArrayList) {
                        super.onSuccess(itemArrayList);

                        view.fillItemList(itemArrayList);
                    }
                }));
    }

    /**
     * Both list events share executeListUpdate, so an attendee-list event and a connection-list
     * event arriving within a second cause one reload.
     */
    @Subscribe
    protected synchronized void handleUpdate(UpdateAttendeeListEvent updateAttendeeListEvent) {
        Logger.d(TAG, "handleUpdate() called with: updateAttendeeListEvent = [" + updateAttendeeListEvent + "]");

        executeListUpdate();
    }

    @Override
    protected void handleUpdateConnectionEvent(UpdateConnectionEvent updateConnectionEvent) {
        super.handleUpdateConnectionEvent(updateConnectionEvent);

        Connection connection = updateConnectionEvent.getObject();
        // An event without an object only gets the base handling and no item update.
        if (connection != null) {
            view.updateItem(connection);
        }
    }

    @Subscribe
    protected synchronized void handleUpdate(UpdateConnectionListEvent updateConnectionListEvent) {
        Logger.d(TAG, "handleUpdate() called with: updateConnectionListEvent = [" + updateConnectionListEvent + "]");

        executeListUpdate();
    }
}
