/*
 * Loads one map region and fills the view with its sessions and then its items. executeRegion is
 * the entry point: it reads the region from Realm to find its component, refetches the region
 * through the event interactor, then runs the session and item list steps in sequence. Each list
 * step prefers linked entries resolved by id, and falls back to the region's own list when none
 * are found. A failure anywhere along the chain shows a retry toast and goes back.
 */
package com.zalviren.carbon.view.home.pages.events.map.map_list

import com.zalviren.carbon.R
import com.zalviren.carbon.model.entity.Region
import com.zalviren.carbon.provider.helper.ListItemHelper
import com.zalviren.carbon.provider.helper.SessionHelper
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor
import com.drarerex.frame.provider.utils.ListUtils
import com.drarerex.frame.provider.widget.WorkerDisposableCompletableObserver
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenterImpl
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MapListToolbarPresenterImpl(
        private val eventInteractor: EventInteractor
) : BaseToolbarFragmentPresenterImpl<MapListToolbarView>(), MapListToolbarPresenter {

    /**
     * The local Realm copy is used only for its componentId, which getRegion needs. The region
     * passed on comes from the interactor, not from Realm. A missing local region fails the Single
     * with a NullPointerException.
     */
    private fun fetchRegionTask(eventId: Long, regionId: Long): Single<Region> {
        return RealmInteractorImpl.getRealmInstance()
                .flatMap { realm ->
                    val region: Region? = RealmInteractorImpl.getAndCopyFromRealmById(realm, Region::class.java, regionId)

                    if (region == null)
                        Single.error<Region>(NullPointerException("region couldn't fetch by id $regionId"))
                    else
                        Single.just(region)
                }
                .flatMap { eventInteractor.getRegion(eventId, it.componentId, regionId) }
    }

    private fun prepareInternalListTask(eventId: Long, region: Region): Completable {
        // andThen starts the item step only after the session step completes, so a session failure
        // skips the items.
        return prepareSessionListTask(eventId, region).andThen(prepareItemListTask(eventId, region))
    }

    /**
     * Resolves region.itemIds through the interactor. For example, if the result is empty, a copy
     * of region.itemList is shown instead. observeOn makes the view get filled on the main thread.
     */
    private fun prepareItemListTask(eventId: Long, region: Region): Completable {
        return ListItemHelper.getLinkedItemList(eventInteractor, eventId, region.itemIds)
                .subscribeOn(Schedulers.newThread())
                .flatMap { items ->
                    // Fall back to the region's own items when no linked items were found
                    if (ListUtils.isListNotEmpty(items))
                        Single.just(items)
                    else
                        Single.just(ArrayList(region.itemList))
                }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable { itemList ->
                    Completable.fromCallable { view.fillItemList(itemList) }
                }
    }

    /**
     * Same shape as the item step, but it uses sessionIds and sessionList and fills the session
     * list.
     */
    private fun prepareSessionListTask(eventId: Long, region: Region): Completable {
        return SessionHelper.getLinkedSessionList(eventInteractor, eventId, region.sessionIds)
                .subscribeOn(Schedulers.newThread())
                .flatMap { sessions ->
                    // Fall back to the region's own sessions when no linked sessions were found
                    if (ListUtils.isListNotEmpty(sessions))
                        Single.just(sessions)
                    else
                        Single.just(ArrayList(region.sessionList))
                }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable { sessions ->
                    Completable.fromCallable {
                        view.fillSessionList(sessions)
                    }
                }
    }

    override fun executeRegion(eventId: Long, regionId: Long) {
        addDisposable(fetchRegionTask(eventId, regionId)
                .flatMapCompletable { prepareInternalListTask(eventId, it) }
                .subscribeWith(object : WorkerDisposableCompletableObserver(view, true) {
                    // Covers errors from the region fetch and from both list steps. The screen is
                    // left right after the toast.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        view.showToast(R.string.please_try_again)
                        view.onBackPressed()
                    }
                }))
    }
}
