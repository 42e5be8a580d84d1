/*
 * Lays out a real RecyclerView at 300 by 600 in a Robolectric activity, so each row has a view
 * holder, and drives ItemTouchHelperCallback directly. The tests check that a swipe removes the
 * row's item from the adapter and that a later click reports the shifted position and its item.
 * They also check that getMovementFlags grants swipe directions only to holders whose
 * isSwipeEnabled returns true.
 */
package com.drarerex.frame.provider.widget.swipe

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drarerex.frame.TestFrameApp
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter
import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestFrameApp::class)
class ItemTouchHelperCallbackTest {

    class SwipeHolder(view: View, private val swipeEnabled: Boolean) : BaseRecyclerViewHolder(view) {
        /**
         * The flag is fixed when the adapter creates the holder from its view type.
         */
        override fun isSwipeEnabled() = swipeEnabled
    }

    /** Rows starting with "fixed" cannot be swiped. */
    class RowAdapter(items: List<String>, listener: ItemClickListener<String>? = null) :
        BaseRecyclerAdapter<String, SwipeHolder>(ArrayList(items), listener) {
        /**
         * Type 0 for rows starting with "fixed"; initViewHolder turns type 1 into a swipe-enabled
         * holder.
         */
        override fun getItemViewType(position: Int) = if (itemList[position].startsWith("fixed")) 0 else 1
        override fun initViewHolder(parent: ViewGroup, viewType: Int) = SwipeHolder(TextView(parent.context), viewType == 1)
        override fun onBindViewHolder(holder: SwipeHolder, position: Int) {
            (holder.itemView as TextView).text = itemList[position]
        }
    }

    /**
     * Overloads Kotlin's listOf by parameter type, so listOf("a", "b", "c") with Strings still
     * builds a plain List.
     */
    private fun listOf(adapter: RowAdapter): RecyclerView {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        return RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
            // Without a measured and laid-out size, no holders exist and
            // findViewHolderForAdapterPosition returns null.
            measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
            layout(0, 0, 300, 600)
        }
    }

    @Test
    fun swipingARowRemovesIt() {
        val adapter = RowAdapter(listOf("a", "b", "c"))
        val list = listOf(adapter)
        val callback = ItemTouchHelperCallback(adapter, false, true)

        // Swiping position 1 ("b") leaves "a" and "c".
        callback.onSwiped(list.findViewHolderForAdapterPosition(1)!!, ItemTouchHelper.START)

        assertEquals(listOf("a", "c"), adapter.itemList)
        assertEquals(2, adapter.itemCount)
    }

    @Test
    fun aClickOnARowAfterASwipeNamesTheRowsItem() {
        val clicked = ArrayList<String>()
        val adapter = RowAdapter(listOf("a", "b", "c"), object : BaseRecyclerAdapter.ItemClickListener<String> {
            override fun onItemClicked(position: Int) { clicked.add("#$position") }
            override fun onItemClicked(item: String) { clicked.add(item) }
        })
        val list = listOf(adapter)
        ItemTouchHelperCallback(adapter, false, true).onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.END)
        // Lays out again so the holders are rebound to their positions after the removal.
        list.layout(0, 0, 300, 600)

        // With "a" removed, position 1 holds "c". The expected list shows that the position
        // callback runs before the item callback.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        assertEquals(listOf("#1", "c"), clicked)
    }

    @Test
    fun onlySwipeEnabledRowsGetSwipeDirections() {
        val adapter = RowAdapter(listOf("fixed", "free"))
        val list = listOf(adapter)
        val callback = ItemTouchHelperCallback(adapter, false, true)

        val fixedFlags = callback.getMovementFlags(list, list.findViewHolderForAdapterPosition(0)!!)
        val freeFlags = callback.getMovementFlags(list, list.findViewHolderForAdapterPosition(1)!!)

        // 0 means neither drag nor swipe for the fixed row.
        assertEquals(0, fixedFlags)
        // The free row gets no drag directions, only START and END swipes.
        assertEquals(ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.START or ItemTouchHelper.END), freeFlags)
    }
}
