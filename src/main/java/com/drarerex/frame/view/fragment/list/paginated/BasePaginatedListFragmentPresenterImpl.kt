/*
 * Drives paginated loading for a list view. executePaginatedList clears state and runs
 * initialLoadTask, while loadMore runs loadMoreTask; both results go to ItemListPageObserver,
 * which passes them to checkAndFillMore. addItemList merges new items into the view's current
 * list, deduplicates and sorts it, and MergeListObserver hands the result to view.fillItemList.
 * handlePaginationData turns a JSON:API page into items, stores its next link in dynamicUrl and
 * sets moreDataFinished when no link remains.
 */
package com.drarerex.frame.view.fragment.list.paginated

import com.drarerex.frame.model.entity.jsonapi.FramePaginationHolderModel
import com.drarerex.frame.provider.utils.ListUtils
import com.drarerex.frame.provider.utils.NetworkUtil
import com.drarerex.frame.provider.utils.TextUtilsFrame
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver
import com.drarerex.frame.view.fragment.list.BaseListFragmentPresenter
import com.drarerex.frame.view.fragment.list.BaseListFragmentPresenterImpl

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

open class BasePaginatedListFragmentPresenterImpl<BaseItemType : Any, BaseViewType : BasePaginatedListFragmentView<BaseItemType>> : BaseListFragmentPresenterImpl<BaseItemType, BaseViewType>(),
    BaseListFragmentPresenter {

    /**
     * Reset to false by executePaginatedList and set to true by handlePaginationData; loadMore
     * reads it to choose between refresh and fetching the next page.
     */
    @get:Synchronized
    @set:Synchronized
    protected open var isFirstRequestMade = false

    /**
     * Holds the next-page link from the last handled page, and is empty after clear.
     */
    protected var dynamicUrl: String = ""
        private set

    /**
     * The default waits 750 ms on the main thread and then emits an empty list; subclasses
     * override it to fetch a real page.
     */
    protected open val loadMoreTask: Single<ArrayList<BaseItemType>>
        get() = Completable.timer(750, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .andThen(Single.just(ArrayList()))

    protected open val initialLoadTask: Single<ArrayList<BaseItemType>>
        get() = Completable.timer(750, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .andThen(Single.just(ArrayList()))

    /**
     * Equals the number of items already held, so the next page starts after them, and zero marks
     * a first load that is still empty.
     */
    override val offset: Int
        get() = itemCount

    override val isContentPerPageCheckEnabled: Boolean
        get() = false

    protected open fun initComparatorToSort(): Comparator<BaseItemType>? = null

    override fun addItemList(inputList: ArrayList<BaseItemType>) {
        // The current list is read on the main thread, merged with inputList on the io thread,
        // sorted, and delivered back on the main thread.
        addDisposable(Single.fromCallable<ArrayList<BaseItemType>> { view.getWholeItemList() }
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(Schedulers.io())
            .flatMap { itemList ->
                itemList.addAll(inputList)
                ListUtils.removeDuplicates(itemList)
                Single.just<ArrayList<BaseItemType>>(itemList)
            }.flatMap { list: ArrayList<BaseItemType> -> handleSort(list) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(MergeListObserver()))
    }

    override fun clear() {
        super.clear()
        setDynamicUrl("")
    }

    protected open fun executeLoadMoreTask() {
        addDisposable(loadMoreTask
            .subscribeWith(ItemListPageObserver()))
    }

    open fun executePaginatedList() {
        clear()

        // Cleared so that the first page handled after this reset counts as the first request.
        isFirstRequestMade = false

        addDisposable(initialLoadTask
            .subscribeWith(ItemListPageObserver(true)))
    }

    override fun fillItemList(list: ArrayList<BaseItemType>) {

        addDisposable(handleSort(list)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(MergeListObserver()))
    }

    /**
     * With no comparator, the same list instance is returned; otherwise a new sorted copy is. The
     * lock covers only building the Single, because the sort runs later, at subscription.
     */
    @Synchronized
    private fun handleSort(list: ArrayList<BaseItemType>): Single<ArrayList<BaseItemType>> {
        return Single.fromCallable<ArrayList<BaseItemType>> {
            val comparator = initComparatorToSort()

            if (comparator != null) {
                val singleItemList = list.sortedWith(comparator)
                return@fromCallable ArrayList(singleItemList)
            }
            list
        }
    }

    protected open fun handlePaginationData(paginationHolder: FramePaginationHolderModel<List<BaseItemType>, *, *, *>): Single<ArrayList<BaseItemType>> {
        return Single.create { emitter ->
            if (!isFirstRequestMade) {
                isFirstRequestMade = true
            }

            var nextPageUrl = ""

            // A missing next link leaves nextPageUrl empty, so the call below sets
            // moreDataFinished and pagination stops.
            if (paginationHolder.getLinkJsonApi()?.next != null) {
                nextPageUrl = paginationHolder.getLinkJsonApi()?.next ?: ""
            }

            this@BasePaginatedListFragmentPresenterImpl.setDynamicUrl(nextPageUrl, true)

            // The total is sent to the view only when the page's meta contains one.
            if (paginationHolder.getMetaJsonApi()?.pagination?.totalCount != null) {
                val safeTotalCount = paginationHolder.getMetaJsonApi()?.pagination?.totalCount ?: 0
                view.setTotalItemCount(safeTotalCount.toLong())
            }

            emitter.onSuccess(ArrayList(paginationHolder.paginatedData))
        }
    }

    override fun loadMore() {
        super.loadMore()

        if (!NetworkUtil.isNetworkAvailable()) {
            return
        }

        // Items are present but no page has been handled since the last reset, so the list is
        // refreshed rather than asked for a following page.
        if (!isFirstRequestMade && itemCount > 0) {
            refresh()
            return
        }

        executeLoadMoreTask()
    }

    @Synchronized
    protected fun setDynamicUrl(dynamicUrl: String) {
        setDynamicUrl(dynamicUrl, false)
    }

    @Synchronized
    protected fun setDynamicUrl(dynamicUrl: String, checkForMoreAvailabilityFromUrlExistence: Boolean) {
        this.dynamicUrl = dynamicUrl

        // For example, an empty link with the check enabled sets moreDataFinished to true, while
        // clear passes false and leaves the flag untouched.
        if (checkForMoreAvailabilityFromUrlExistence && !TextUtilsFrame.isNotEmpty(dynamicUrl)) {
            moreDataFinished = true
        }
    }

    open inner class BasePaginatedListObserver(useLoader: Boolean = true) : WorkerDisposableSingleObserver<ArrayList<BaseItemType>>(this@BasePaginatedListFragmentPresenterImpl.view, useLoader) {

        override fun onError(e: Throwable) {
            super.onError(e)
            // When items are already shown, the error appears as a snackbar and the list stays;
            // when nothing has loaded (offset 0), the view switches to its no-data state.
            if (offset != 0) {
                this@BasePaginatedListFragmentPresenterImpl.view?.showSnackbarError(e.message)
            } else {
                this@BasePaginatedListFragmentPresenterImpl.view?.onNoDataState()
            }
        }
    }

    open inner class MergeListObserver : BasePaginatedListObserver() {

        override fun onSuccess(itemTypes: ArrayList<BaseItemType>) {
            super.onSuccess(itemTypes)
            this@BasePaginatedListFragmentPresenterImpl.view.fillItemList(itemTypes)
        }
    }


    /**
     * Page loads pass useLoader as false, and only the initial load scrolls to the top before the
     * items are handed to checkAndFillMore.
     */
    open inner class ItemListPageObserver(private val isInitialLoad: Boolean = false) : BasePaginatedListObserver(false) {

        override fun onSuccess(itemTypes: ArrayList<BaseItemType>) {
            super.onSuccess(itemTypes)

            if (isInitialLoad) {
                this@BasePaginatedListFragmentPresenterImpl.view?.scrollTop()
            }

            checkAndFillMore(itemTypes)
        }
    }
}
