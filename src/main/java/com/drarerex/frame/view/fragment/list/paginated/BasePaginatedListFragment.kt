/*
 * Adds paginated-list behaviour on top of BaseListFragment. It gives the presenter a copy of the
 * adapter's items, supplies an endless scroll listener only while page fetching is active, and
 * wraps scrolling to the top so that failures are logged.
 */
package com.drarerex.frame.view.fragment.list.paginated

import androidx.recyclerview.widget.RecyclerView

import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter
import com.drarerex.frame.provider.helper.EndlessScrollListener
import com.drarerex.frame.provider.helper.Logger
import com.drarerex.frame.view.fragment.list.BaseListFragment

abstract class BasePaginatedListFragment<BaseItemType : Any, RecyclerViewType : RecyclerView, ListAdapterType : BaseRecyclerAdapter<BaseItemType, *>, BasePaginatedListViewType : BasePaginatedListFragmentView<BaseItemType>, BasePaginatedListPresenterType>
    :
    BaseListFragment<BaseItemType, RecyclerViewType, ListAdapterType, BasePaginatedListViewType, BasePaginatedListPresenterType>(),
    BasePaginatedListFragmentView<BaseItemType> {

    /**
     * A new ArrayList is returned, so the presenter can append to it and deduplicate it on a
     * background thread without changing the adapter's own list.
     */
    override fun getWholeItemList(): ArrayList<BaseItemType> = ArrayList(listadapter.itemList)

    /**
     * Subclasses that override isPageFetchingActive to false get no scroll listener, so scrolling
     * then triggers no further page loads.
     */
    override fun initEndlessScrollListener(): EndlessScrollListener? = if (isPageFetchingActive) simpleEndlessScrollListener else null

    override fun scrollTop() {
        try {
            scrollToTop()
        } catch (e: Exception) {
            Logger.e(TAG, "scrollTop: ", e)
        }

    }

    /**
     * Here the count is only logged; subclasses override this to display it.
     */
    override fun setTotalItemCount(totalItemCount: Long) {
        Logger.d(TAG, "setTotalParticipantCount() called with: totalParticipantCount = $totalItemCount")
    }

    open val isPageFetchingActive: Boolean
        get() = true

    open val totalItemCount: Long
        get() = 0
}
