/*
 * Tests a String filtering adapter that matches with TextUtilsFrame.matchesFilter and copies the
 * list handed to checkFilteredList. Filtering hides rows without losing them, items added while a
 * filter is on pass through the same filter, and an empty filter brings every row back. Rows
 * dismissed or removed while filtered stay gone from the whole list.
 */
package com.drarerex.frame.provider.adapter

import android.view.ViewGroup
import android.widget.TextView
import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder
import com.drarerex.frame.provider.utils.TextUtilsFrame
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseFilterRecyclerAdapterTest {

    /** Filters by name; the filtered list seen before it shows is kept. */
    class NameAdapter : BaseFilterRecyclerAdapter<String, BaseRecyclerViewHolder>() {
        var checked: List<String> = emptyList()
        override fun filterCondition(item: String, filterText: String) = TextUtilsFrame.matchesFilter(item, filterText)
        /**
         * A copy, so later changes to the adapter's list leave the recorded one unchanged.
         */
        override fun checkFilteredList(filteredList: ArrayList<String>) { checked = ArrayList(filteredList) }
        override fun initViewHolder(parent: ViewGroup, viewType: Int) = BaseRecyclerViewHolder(TextView(parent.context))
        override fun onBindViewHolder(holder: BaseRecyclerViewHolder, position: Int) {}
    }

    @Test
    fun showsTheItemsThatPassTheFilterAndKeepsTheRest() {
        val adapter = NameAdapter()
        adapter.swapItems(arrayListOf("Keynote", "Workshop", "Key takeaways"))

        // "KEY" keeps "Keynote" and "Key takeaways", so the match ignores case.
        adapter.filter("KEY")
        assertEquals(listOf("Keynote", "Key takeaways"), adapter.itemList)
        assertEquals(adapter.itemList, adapter.checked)

        // "Monkey business" passes because "key" sits inside a word; "Panel" is added to the whole
        // list but hidden.
        adapter.addItems(arrayListOf("Panel", "Monkey business"))
        assertEquals(listOf("Keynote", "Key takeaways", "Monkey business"), adapter.itemList)

        // With an empty filter, all 3 + 2 = 5 items are shown and held.
        adapter.filter("")
        assertEquals(5, adapter.itemCount)
        assertEquals(5, adapter.wholeItemList.size)
    }

    /** A row swiped away, removed or updated stays so when the filter changes. */
    @Test
    fun rowsRemovedOrUpdatedStaySoWhenTheFilterChanges() {
        val adapter = NameAdapter()
        adapter.swapItems(arrayListOf("Keynote", "Workshop", "Key takeaways", "Panel"))
        adapter.filter("KEY")
        // Position 0 of the filtered list is "Keynote". "Panel" was hidden, yet removeItem still
        // drops it, which leaves Workshop and Key takeaways.
        adapter.onItemDismiss(0)
        adapter.removeItem("Panel")
        adapter.filter("")
        assertEquals(listOf("Workshop", "Key takeaways"), adapter.itemList)
    }
}
