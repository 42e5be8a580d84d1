/*
 * Hosts an ItemsFragment in a Robolectric activity. The fragment builds a MultiStateFrameLayout
 * around a RecyclerView in code and hands both to BaseListFragment through its init hooks. The
 * tests cover four behaviours. An empty list shows the no-data state and hides the list. The error
 * state's button calls onRetry and brings the content back. Scrolling to the end asks the
 * presenter for one more page, and a short page stops further requests. The load-more state keeps
 * the list visible behind a clickable state view.
 */
package com.drarerex.frame.view.fragment.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.drarerex.frame.TestFrameApp
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter
import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder
import com.drarerex.frame.view.helper.MultiStateFrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestFrameApp::class)
class BaseListFragmentTest {

    class TextAdapter : BaseRecyclerAdapter<String, BaseRecyclerViewHolder>() {
        override fun initViewHolder(parent: ViewGroup, viewType: Int) = BaseRecyclerViewHolder(TextView(parent.context))
        override fun onBindViewHolder(holder: BaseRecyclerViewHolder, position: Int) {
            (holder.itemView as TextView).text = itemList[position]
        }
    }

    /** Each request for more answers one item, so the short page is the last. */
    class OneItemPagePresenter : BaseListFragmentPresenterImpl<String, BaseListFragmentView<String>>() {
        var requests = 0
        /**
         * Each call answers exactly one item, numbered by the request count: the first is "item
         * 1".
         */
        override fun loadMore() {
            requests++
            checkAndFillMore(arrayListOf("item $requests"))
        }
    }

    class ItemsFragment : BaseListFragment<String, RecyclerView, TextAdapter, BaseListFragmentView<String>, OneItemPagePresenter>() {
        val listPresenter = OneItemPagePresenter()
        var retries = 0
        lateinit var stateLayout: MultiStateFrameLayout
        lateinit var list: RecyclerView

        /**
         * The view is built here in code, which is why initLayoutId returns 0.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            stateLayout = MultiStateFrameLayout(requireContext())
            list = RecyclerView(requireContext())
            stateLayout.addView(list)
            return stateLayout
        }

        override fun initLayoutId() = 0
        override fun initPresenter() = listPresenter
        override fun initBaseView() = this
        override fun initMultiStateLayout() = stateLayout
        override fun initRecyclerAdapter() = TextAdapter()
        override fun initRecyclerView() = list
        /**
         * super runs first; the count is what the retry test reads.
         */
        override fun onRetry() {
            super.onRetry()
            retries++
        }

        /**
         * Lays out the list so the listener can see which row is last visible, then reports a
         * 10-pixel downward scroll directly instead of simulating a touch.
         */
        fun scrollToEnd() {
            list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 300, 600)
            simpleEndlessScrollListener.onScrolled(list, 0, 10)
        }
    }

    private fun startFragment(): ItemsFragment {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = ItemsFragment()
        // commitNow runs the transaction at once, so the fragment's view exists when this returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    /**
     * A depth-first search for the first Button, which finds the error view's retry button without
     * knowing its id.
     */
    private fun buttonIn(view: View): Button? = when (view) {
        is Button -> view
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { buttonIn(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    @Test
    fun emptyListShowsNoDataAndErrorRetries() {
        val fragment = startFragment()

        fragment.fillItemList(arrayListOf())
        assertEquals(MultiStateFrameLayout.STATE_NO_DATA, fragment.viewState)
        // INVISIBLE, not GONE, so the list keeps its place in the layout.
        assertEquals(View.INVISIBLE, fragment.list.visibility)

        fragment.onErrorState("Server down")
        assertEquals(MultiStateFrameLayout.STATE_ERROR, fragment.viewState)
        // !! makes the test fail if the error state shows no button.
        buttonIn(fragment.stateLayout)!!.performClick()
        assertEquals(1, fragment.retries)
        assertEquals(MultiStateFrameLayout.STATE_CONTENT, fragment.viewState)
        assertEquals(View.VISIBLE, fragment.list.visibility)
    }

    @Test
    fun scrollingToTheEndLoadsPagesUntilAShortOne() {
        val fragment = startFragment()
        fragment.fillItemList(arrayListOf("first"))
        assertEquals(MultiStateFrameLayout.STATE_CONTENT, fragment.viewState)

        fragment.scrollToEnd()
        // After the first scroll the page of one item came back short, so this scroll asks for
        // nothing.
        fragment.scrollToEnd()

        // The one-item page is shorter than a full page, so the second scroll asks for nothing.
        assertEquals(1, fragment.listPresenter.requests)
        // "first" from fillItemList, followed by the single item of the one page loaded.
        assertEquals(listOf("first", "item 1"), fragment.listadapter.itemList)
    }

    @Test
    fun loadMoreStateKeepsTheListVisibleAndBlocksTouches() {
        val fragment = startFragment()
        fragment.fillItemList(arrayListOf("first"))

        fragment.onLoadMoreState()

        assertEquals(View.VISIBLE, fragment.list.visibility)
        // The last child is taken to be the state view; being clickable, it catches touches before
        // they reach the list under it.
        val stateView = fragment.stateLayout.getChildAt(fragment.stateLayout.childCount - 1)
        assertEquals(true, stateView.isClickable)
    }
}
