/*
 * Contract for the item detail screen's presenter: loading the item and its linked sessions, items
 * and video rooms, and sending contact, bookmark and note changes. Calls that take an event id
 * take it first, then the item or item id, then the user or contact id.
 */
package com.zalviren.carbon.view.home.pages.events.customdetail;

import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.VideoRoom;
import com.drarerex.frame.view.base.BaseView;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenter;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

public interface CustomDetailPresenter extends BaseToolbarFragmentPresenter {

    void executeLinkedList(long eventId, Item item);

    void fetchItem(long itemId);

    void itemContact(long eventId, long itemId, long contactId);

    void activityBackPressDelayed();

    void updateBookmarkStatus(long eventId, long itemId, long userId, boolean bookmark);

    void updateNote(long eventId, long itemId, long userId, String note);

    void prepareAndFillVideoRoomList(List<VideoRoom> videoRoomList);

    @Override
    void attachView(BaseView view, CompositeDisposable compositeDisposable);

    @Override
    void detachView(boolean retainInstance);
}
