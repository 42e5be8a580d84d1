/*
 * Gives each RecyclerView child a cell position for a GridLayoutAnimationController when an
 * adapter is set and the layout manager is a GridLayoutManager, and otherwise defers to the
 * default handling. Columns equal the span count, rows come from the child count, and cells are
 * counted back from the last child so that it lands bottom-right.
 */
package com.drarerex.frame.provider.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.GridLayoutAnimationController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

// Gives children grid animation parameters so a GridLayoutAnimationController works with a GridLayoutManager
class GridAnimationRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {
    override fun attachLayoutAnimationParameters(
            child: View,
            params: ViewGroup.LayoutParams,
            index: Int,
            count: Int
    ) {
        // Held in a local so the type check below smart-casts it for spanCount.
        val layoutManager = layoutManager
        if (adapter != null && layoutManager is GridLayoutManager) {
            var animationParams = params.layoutAnimationParameters
            if (animationParams == null) {
                animationParams = GridLayoutAnimationController.AnimationParameters()
                params.layoutAnimationParameters = animationParams
            }
            // Parameters of another controller type are left untouched.
            if (animationParams is GridLayoutAnimationController.AnimationParameters) {
                animationParams.index = index
                animationParams.count = count
                val columns = layoutManager.spanCount
                animationParams.columnsCount = columns
                // Ceiling division: 7 children in 3 columns gives (7 + 2) / 3 = 3 rows.
                animationParams.rowsCount = (count + columns - 1) / columns
                // Counting from the last child fills a partial row at the top. With 7 children in
                // 3 columns, rowsCount is 3 and index 6 gets column 2, row 2.
                val invertedIndex = count - 1 - index
                // Index 0 of 7 in 3 columns has invertedIndex 6, so it gets column 2, row 0: the
                // lone child in the top row sits at the right.
                animationParams.column = columns - 1 - invertedIndex % columns
                animationParams.row = animationParams.rowsCount - 1 - invertedIndex / columns
            }
        } else {
            super.attachLayoutAnimationParameters(child, params, index, count)
        }
    }
}
