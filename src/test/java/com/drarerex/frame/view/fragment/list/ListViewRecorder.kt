/*
 * Implements the paginated list view by recording what a presenter shows. addItemList appends to
 * items, fillItemList replaces them, and each state callback or snackbar adds a string to states
 * in call order. The other callbacks do nothing or return fixed values.
 */
package com.drarerex.frame.view.fragment.list

import com.drarerex.frame.provider.widget.OnAsyncSetter
import com.drarerex.frame.view.fragment.list.paginated.BasePaginatedListFragmentView

/** A list view that records what its presenter shows. */
open class ListViewRecorder : BasePaginatedListFragmentView<String> {
    val items = ArrayList<String>()
    val states = ArrayList<String>()
    /**
     * Stays -1 until the presenter sets a total.
     */
    var totalCount = -1L

    /**
     * Returns a copy, so a presenter that changes the returned list leaves items as recorded.
     */
    override fun getWholeItemList() = ArrayList(items)
    override fun setTotalItemCount(totalItemCount: Long) { totalCount = totalItemCount }
    override fun scrollTop() {}
    override fun addItemList(items: ArrayList<String>) { this.items.addAll(items) }
    override fun fillItemList(items: ArrayList<String>) { this.items.clear(); this.items.addAll(items) }
    override fun onLoadState() { states.add("load") }
    override fun onContentState() { states.add("content") }
    override fun onLoadMoreState() { states.add("loadMore") }
    override fun onNoDataState() { states.add("noData") }
    override fun onRetry() {}
    override fun showSnackbarError(message: String?) { states.add("snackbar:$message") }
    override fun showInfoDialog(titleRes: Int, messageRes: Int, onAsyncSetter: OnAsyncSetter<Int>?) {}
    override fun activityBackPress() {}
    override fun initBackStackCountLimitOnBackPress() = 0
    override fun isInsider() = false
    override fun onResumeOnReturn() {}
    override fun setMenuVisibility(menuVisible: Boolean) {}
}
