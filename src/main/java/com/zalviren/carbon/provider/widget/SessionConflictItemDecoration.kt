package com.zalviren.carbon.provider.widget

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView

/**
 * Divider [RecyclerView.ItemDecoration] drawn between items of RecyclerView.
 */
class SessionConflictItemDecoration(private val drawable: Drawable) : RecyclerView.ItemDecoration() {

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        // The adapter must be set, or this throws. The last item gets no divider, so nothing is
        // drawn with zero or one item.
        val lastItemIndex = parent.adapter!!.itemCount - 1

        if (lastItemIndex > 0) {
            for (i in 0 until lastItemIndex) {
                // The index counts attached children, not adapter positions. A missing child is
                // skipped.
                parent.getChildAt(i)?.let { child ->
                    val params = child.layoutParams as RecyclerView.LayoutParams

                    // Starts below the bottom margin and is intrinsicHeight tall.
                    val top = child.bottom + params.bottomMargin
                    val bottom = top + drawable.intrinsicHeight
                    drawable.setBounds(left, top, right, bottom)
                    drawable.draw(canvas)
                }
            }
        }
    }
}
