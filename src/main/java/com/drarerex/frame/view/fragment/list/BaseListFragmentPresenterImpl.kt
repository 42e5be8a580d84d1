package com.drarerex.frame.view.fragment.list

import com.drarerex.frame.view.fragment.BaseFragmentPresenterImpl
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Keeps the paging state of a list: the pages and items loaded and whether more remain. The
 * list is loaded through initItemList when the view attaches.
 */
open class BaseListFragmentPresenterImpl<T : Any, V : BaseListFragmentView<T>> : BaseFragmentPresenterImpl<V>(),
    BaseListFragmentPresenter {

    /** Set once the last page has been loaded. */
    protected var moreDataFinished = false

    /** Number of items loaded since the last clear. */
    var itemCount = 0
        private set

    private var loadedPageCount = 0

    /** Holds only the newest pending list operation; cleared, never disposed for good. */
    private val listOperationsDisposable = CompositeDisposable()

    /** Offset of the next page request. */
    open val offset: Int
        get() = loadedPageCount * CONTENT_PER_PAGE

    /** When true, a page shorter than CONTENT_PER_PAGE is the last one. */
    open val isContentPerPageCheckEnabled: Boolean
        get() = true

    override fun attachView(view: V, compositeDisposable: CompositeDisposable?) {
        super.attachView(view, compositeDisposable)
        initItemList()
    }

    override fun detachView(retainInstance: Boolean) {
        listOperationsDisposable.clear()
        super.detachView(retainInstance)
    }

    /** Starts the list from its first page. */
    open fun initItemList() {
        clear()
    }

    /** Loads the list again from the start. */
    open fun refresh() {
        clear()
    }

    override fun loadMore() {
    }

    override fun isMoreDataFinished(): Boolean = moreDataFinished

    open fun getPageCount(): Int = loadedPageCount

    open fun clear() {
        itemCount = 0
        loadedPageCount = 0
        moreDataFinished = false
    }

    open fun addItemList(inputList: ArrayList<T>) {
        view?.addItemList(inputList)
    }

    open fun fillItemList(list: ArrayList<T>) {
        view?.fillItemList(list)
    }

    /** Counts a loaded page, decides whether more pages remain and hands the items on. */
    fun checkAndFillMore(list: ArrayList<T>) {
        loadedPageCount++
        itemCount += list.size
        if (isContentPerPageCheckEnabled && list.size < CONTENT_PER_PAGE) {
            moreDataFinished = true
        }
        addItemList(list)
    }

    protected fun addListOperationsDisposable(disposable: Disposable) {
        listOperationsDisposable.add(disposable)
    }

    protected fun clearListOperationsDisposable() {
        listOperationsDisposable.clear()
    }

    companion object {
        const val CONTENT_PER_PAGE = 20
    }
}
