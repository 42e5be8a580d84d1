/*
 * Drives the item-list screen of one component. executeComponent first shows the stored component,
 * then runs one chain: it waits for the item difference fetch, reads and prepares the tracks,
 * hands them to the view on the main thread, and ends by filling the item list. Every Realm read
 * goes through the realm field, which is opened in attachView and closed in detachView, so
 * executeComponent must be called between the two. A track the user picks is written as a Filter,
 * and item changes posted on the event bus replace single rows.
 */
package com.zalviren.carbon.view.home.pages.events.customcomponentlist;

import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Filter;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.Track;
import com.zalviren.carbon.model.event.UpdateListItemEvent;
import com.zalviren.carbon.provider.helper.FilterHelper;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.google.common.eventbus.Subscribe;
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenterImpl;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.realm.Realm;

import java.util.ArrayList;

/**
 * An item-list component: brings its items up to date, then gives the view its tracks (with the
 * stored filter selection and a no-track entry) and its items. Owns one Realm from attach to detach.
 */
public class CustomListToolbarPresenterImpl extends BaseToolbarFragmentPresenterImpl<CustomListToolbarView> implements CustomListToolbarPresenter {

    private final EventInteractor eventInteractor;

    private Realm realm;

    public CustomListToolbarPresenterImpl(EventInteractor eventInteractor) {
        this.eventInteractor = eventInteractor;
    }

    @Override
    public void attachView(CustomListToolbarView view, CompositeDisposable compositeDisposable) {
        // The Realm is opened before the base attach runs, so it is already set once the view is
        // attached.
        realm = Realm.getDefaultInstance();
        super.attachView(view, compositeDisposable);
    }

    @Override
    public void detachView(boolean retainInstance) {
        RealmInteractorImpl.closeRealmInstance(realm);
        super.detachView(retainInstance);
    }

    @Override
    public void executeComponent(long eventId, long componentId) {
        // When no component with this id is stored, the view is simply not set up here, and the
        // chain below still runs.
        Component component = RealmInteractorImpl.getAndCopyFromRealmById(realm, Component.class, componentId);
        if (component != null) {
            view.setupComponent(component);
        }

        // ignoreElement drops whatever the difference fetch emits, so only its completion matters:
        // tracks are read only after it finishes, and an error there skips every later step and
        // reaches the observer's error path.
        addDisposable(eventInteractor.getItemsDifference(eventId, componentId)
                .ignoreElement()
                .andThen(eventInteractor.getComponentTracks(realm, componentId))
                .map(tracks -> prepareTrackList(componentId, RealmInteractorImpl.copyArrayListProperties(realm, tracks)))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(trackList -> {
                    // This runs on the main thread because observeOn comes before this flatMap;
                    // the item read is started only after the view has its tracks.
                    view.setTrackList(trackList, FilterHelper.checkIfFavoriteSelected(componentId));
                    return eventInteractor.getComponentItems(realm, componentId);
                })
                .flatMap(items -> Single.just(RealmInteractorImpl.copyArrayListProperties(realm, items)))
                .subscribeWith(new WorkerDisposableSingleObserver<ArrayList<Item>>(view, true) {
                    @Override
                    public void onSuccess(ArrayList<Item> items) {
                        super.onSuccess(items);
                        view.fillItemList(items);
                    }
                }));
    }

    /**
     * An item changed elsewhere (a bookmark or note on its detail) takes its place in the list.
     */
    @Subscribe
    protected void handleUpdateListItemEvent(UpdateListItemEvent updateListItemEvent) {
        // Removal events and events carrying no item are ignored; only a changed item is handed to
        // the view.
        if (!updateListItemEvent.isRemoved() && updateListItemEvent.getObject() != null) {
            view.updateListItem(updateListItemEvent.getObject());
        }
    }

    @Override
    public void saveTrackSelection(long componentId, Track track) {
        // The Filter takes the track's id and carries the component id and the track's no-track
        // and not-selected flags. It is written through the static helper rather than through this
        // presenter's realm field.
        Filter filter = new Filter(track.getId());
        filter.setComponentId(componentId);
        filter.setNoTrack(track.isNoTrack());
        filter.setNotSelected(track.isNotSelected());
        RealmInteractorImpl.copyToRealmOrUpdateSync(filter);
    }

    /**
     * The no-track entry leads the tracks; each track takes its stored selection.
     */
    private static ArrayList<Track> prepareTrackList(long componentId, ArrayList<Track> trackList) {
        // Both helpers work on trackList itself, and the same list is returned so it can feed the
        // chain's map step.
        FilterHelper.getFilterHolder(trackList, componentId, Track.class, 1);
        FilterHelper.updateTrackListDependsFilter(trackList, componentId);
        return trackList;
    }
}
