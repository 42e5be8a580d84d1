/*
 * Drives the item detail screen. executeLinkedList runs three loads in sequence (linked sessions,
 * linked items and linked video rooms), each queried on the io scheduler and handed to the view on
 * the main thread, and then lets the view finish its layout. fetchItem reads the item from the
 * local Realm store and closes the screen if the item is missing. Bookmark and note changes go
 * through the item interactor, refresh the view and post an UpdateListItemEvent. Incoming events
 * for the shown item are debounced, re-sorted and pushed to the view only when they differ from
 * what it shows.
 */
package com.zalviren.carbon.view.home.pages.events.customdetail;

import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.VideoRoom;
import com.zalviren.carbon.model.event.UpdateListItemEvent;
import com.zalviren.carbon.provider.helper.ComponentHelper;
import com.zalviren.carbon.provider.helper.LinkedVideoRoomListHelper;
import com.zalviren.carbon.provider.helper.ListItemHelper;
import com.zalviren.carbon.provider.helper.SessionHelper;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.provider.network.interactor.item.ItemInteractor;
import com.google.common.eventbus.Subscribe;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.utils.NetworkUtil;
import com.drarerex.frame.provider.widget.FrameSingleObserver;
import com.drarerex.frame.provider.widget.WorkerDisposableCompletableObserver;
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenterImpl;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CustomDetailPresenterImpl extends BaseToolbarFragmentPresenterImpl<CustomDetailView>
        implements CustomDetailPresenter {

    private final EventInteractor eventInteractor;
    private final ItemInteractor itemInteractor;

    public CustomDetailPresenterImpl(EventInteractor eventInteractor, ItemInteractor itemInteractor) {
        this.eventInteractor = eventInteractor;
        this.itemInteractor = itemInteractor;
    }

    @Override
    public void executeLinkedList(long eventId, final Item item) {
        // andThen runs the steps one after another. An error in any step stops the remaining
        // steps, and setupRestOfViews is then never called.
        Completable task = prepareLinkedSessionListTask(eventId, item).andThen(prepareLinkedItemListTask(eventId, item))
                .andThen(prepareLinkedVideoRoomListTask(eventId, item));

        addDisposable(task.subscribeWith(new WorkerDisposableCompletableObserver(view, true) {
            @Override
            public void onComplete() {
                super.onComplete();
                // Runs only after all three loads have handed their lists to the view.
                view.setupRestOfViews(item);
            }
        }));
    }

    private Completable prepareLinkedSessionListTask(long eventId, Item item) {
        return SessionHelper.getLinkedSessionList(eventInteractor, eventId, item.getSessionIds())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(sessionList -> {
                    view.fillSessionList(sessionList);
                    return Completable.complete();
                });
    }

    private Completable prepareLinkedItemListTask(long eventId, Item item) {
        return ListItemHelper.getLinkedItemList(eventInteractor, eventId, item.getItemIds())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(itemList -> {
                    view.fillItemList(itemList);
                    return Completable.complete();
                });
    }

    /**
     * The rooms the item links, listed under their components; none asks nothing.
     */
    private Completable prepareLinkedVideoRoomListTask(long eventId, Item item) {
        if (ListUtils.isEmptyCollection(item.getVideoRoomIds())) {
            return Completable.complete();
        }
        return LinkedVideoRoomListHelper.getLinkedVideoRoomList(eventInteractor, eventId, item.getVideoRoomIds())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(videoRoomList -> {
                    // Grouping and adding the room lists happen here on the main thread, because
                    // the view is called directly.
                    prepareAndFillVideoRoomList(videoRoomList);
                    return Completable.complete();
                });
    }

    @Override
    public void fetchItem(long id) {
        addDisposable(Single.create(new SingleOnSubscribe<Item>() {
            @Override
            public void subscribe(SingleEmitter<Item> e) throws Exception {
                // A Realm instance is opened on the io thread that runs this block and is closed
                // in the finally block, even if the lookup throws.
                Realm realm = Realm.getDefaultInstance();
                try {
                    Item item = RealmInteractorImpl.getAndCopyFromRealmById(realm, Item.class, id);
                    if (item != null) {
                        e.onSuccess(item);
                    } else {
                        // A missing item is turned into an error, so the observer below closes the
                        // screen.
                        e.onError(new NullPointerException("Could not fetch item with id: " + id));
                    }
                } finally {
                    if (realm != null) {
                        realm.close();
                    }
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(throwable -> Completable.timer(750L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).andThen(Single.error(throwable)))
                .subscribeWith(new WorkerDisposableSingleObserver<Item>(view, true) {
                    @Override
                    public void onSuccess(Item item) {
                        super.onSuccess(item);
                        view.updateItem(item);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        // Any failure to load the item ends the detail screen.
                        view.onBackPressed();
                    }
                })
        );
    }

    /**
     * Begin: Update related
     */
    @Subscribe
    protected synchronized void handleUpdateListItemEvent(UpdateListItemEvent updateListItemEvent) {
        Logger.info(TAG, "handleUpdateListItemEvent() called with: updateListItemEvent = [" + updateListItemEvent + "]");
        // Removal events are ignored; only updates to an existing item are handled.
        if (updateListItemEvent.isRemoved()) {
            return;
        }
        Item item = updateListItemEvent.getObject();
        // Events for other items are skipped, using Item equality against the item the view
        // currently shows.
        if (item == null || !item.equals(view.getItem()) || updateListItemEvent.isRemoved()) {
            return;
        }

        // Dropping the pending update first means a burst of events collapses into one. For
        // example, three events within 300 ms yield a single update, 750 ms after the last one.
        clearUpdateItemDisposable();
        addUpdateItemDisposable(Completable.timer(750L, TimeUnit.MILLISECONDS, Schedulers.computation())
                .andThen(Single.fromCallable(() -> item))
                .flatMap(item1 -> {
                    // The sort runs on the computation scheduler and changes the item in place
                    // before the item reaches the main thread.
                    ListItemHelper.prepareItemWithInternalSort(item1);
                    return Single.just(item1);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new FrameSingleObserver<Item>() {
                    @Override
                    public void onSuccess(Item item) {
                        super.onSuccess(item);
                        updateItem(item);
                    }
                }));
    }

    private synchronized void updateItem(Item item) {
        try {
            // Comparing string forms avoids redrawing when nothing changed, e.g. when the event
            // carries the same data the view already has. Errors thrown by the view are logged
            // instead of propagated.
            if (item != null && !ListUtils.equalsAsString(item, view.getItem())) {
                view.updateItem(item);
            }
        } catch (Exception e) {
            Logger.error(TAG, "updateItem: ", e);
        }
    }
    /**
     * End: Update related
     */

    @Override
    public void itemContact(long eventId, long itemId, long contactId) {
        addDisposable(itemInteractor.itemContact(eventId, itemId, contactId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new WorkerDisposableCompletableObserver(view, true) {
                    @Override
                    public void onComplete() {
                        super.onComplete();
                        view.setEmailActionSuccess();
                    }
                }));
    }

    @Override
    public void prepareAndFillVideoRoomList(List<VideoRoom> videoRoomList) {
        // Without a network connection, no video room list is added at all.
        if (!NetworkUtil.isNetworkAvailable()) {
            return;
        }

        if (ListUtils.isNotEmptyCollection(videoRoomList)) {
            ArrayList<VideoRoom> confirmedVideoRoomList = new ArrayList<>();
            HashMap<Long, Component> componentHashMap = new HashMap<>();

            for (VideoRoom videoRoom : videoRoomList) {
                // Rooms whose component cannot be found are dropped. Components are keyed by id,
                // so rooms of the same component share one map entry.
                Component component = ComponentHelper.getComponent(videoRoom.getComponentId());
                if (component != null) {
                    componentHashMap.put(component.getId(), component);
                    confirmedVideoRoomList.add(videoRoom);
                }
            }

            // The order of the helper's LinkedHashMap fixes the order in which the component lists
            // are added.
            LinkedHashMap<Long, List<VideoRoom>> categorizedSessionHashMap = LinkedVideoRoomListHelper.separateVideoRoomListByComponent(componentHashMap, confirmedVideoRoomList);
            for (Long componentId : categorizedSessionHashMap.keySet()) {
                List<VideoRoom> videoRoomList1 = categorizedSessionHashMap.get(componentId);
                if (ListUtils.isNotEmptyCollection(confirmedVideoRoomList)) {
                    Component component = componentHashMap.get(componentId);
                    if (component != null && videoRoomList1 != null) {
                        // Adds one list per component, each with its own copy of the rooms. For
                        // example, rooms r1 and r3 of component 5 plus r2 of an unknown component
                        // give one list for component 5 holding r1 and r3.
                        view.addVideoRoomListFragment(component, new ArrayList<>(videoRoomList1));
                    }
                }
            }
        }
    }

    @Override
    public void updateBookmarkStatus(long eventId, long itemId, long attendeeId, boolean bookmark) {
        // The interactor takes the attendee id before the item id, unlike this method's own
        // parameter order.
        addDisposable(itemInteractor.updateBookmarkStatus(eventId, attendeeId, itemId, bookmark)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ItemObserver()));
    }

    @Override
    public void updateNote(long eventId, long itemId, long attendeeId, String note) {
        addDisposable(itemInteractor.updateNote(eventId, attendeeId, itemId, note)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ItemObserver()));
    }

    /**
     * Shared result handler for bookmark and note updates; it reports through the view like the
     * other observers here.
     */
    private class ItemObserver extends WorkerDisposableSingleObserver<Item> {
        ItemObserver() {
            super(view, true);
        }

        @Override
        public void onSuccess(Item item) {
            super.onSuccess(item);
            updateItem(item);
            // Posting the updated item lets any subscriber to UpdateListItemEvent refresh its
            // copy; the view here has already been updated directly.
            eventBusManager.post(new UpdateListItemEvent(item));
        }
    }
}
