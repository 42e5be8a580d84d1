/*
 * Lays out items in one vertical column, where each item takes the left half, the right half or
 * the full width, and consecutive staggered items may overlap vertically. Per-position span,
 * gravity, elevation, staggering and height ratio come from an optional ConfigLookup. They are
 * copied into each child's LayoutParams before it is measured and laid out. A layout pass fills
 * downward from a stored anchor position and offset. Scrolling shifts the children, adds items at
 * the exposed edge with fillUp or fillDown, recycles off-screen children and recomputes the anchor
 * offset, which is the pair saved as instance state.
 */
package com.drarerex.frame.provider.widget.layoutmanager.beeline

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class BeelineLayoutManager : RecyclerView.LayoutManager() {
    /**
     * When null, bindConfig leaves whatever values the child's LayoutParams already hold.
     */
    private var configLookup: ConfigLookup? = null

    /**
     * Adapter position of child 0. fillUp decrements it for each view added on top, and
     * recycleInvisibleViews adds the number of views removed from the top.
     */
    private var anchorPosition: Int = 0
    /**
     * Distance from contentTop to child 0's margin-inclusive top; it is negative when that child
     * is partly scrolled above.
     */
    private var anchorOffset: Int = 0

    /**
     * Passed as used width when measuring span-1 children, so they measure against half the
     * content width.
     */
    private val halfContentWidth: Int
        get() = contentWidth / 2

    private val contentBottom: Int
        get() = height - paddingBottom

    private val contentLeft: Int
        get() = paddingLeft

    private val centerX: Int
        get() = width / 2

    private val contentRight: Int
        get() = width - paddingRight

    private val contentTop: Int
        get() = paddingTop

    private val contentWidth: Int
        get() = contentRight - contentLeft

    /**
     * Must run before measureChild and layoutChild, because both read spanSize, gravity, staggered
     * and heightRatio from the params.
     */
    private fun bindConfig(view: View, position: Int) {
        configLookup?.apply {
            val params = view.beelineParams
            params.spanSize = spanSizeAt(position)
            params.translationZ = translationZAt(position)
            params.gravity = gravityAt(position)
            params.staggered = staggeredAt(position)
            params.heightRatio = heightRatioAt(position)
        }

    }

    /**
     * offset all children
     *
     * @param offset how much the children should be offset
     */
    private fun offsetChildren(offset: Int) {
        // offsetChild moves by -offset, so a positive offset moves every child up.
        if (childCount > 0) {
            var i = 0
            val n = childCount
            while (i < n) {
                val child = getChildAt(i)
                offsetChild(child!!, offset)
                i++
            }
        }
    }

    private fun offsetChild(child: View, offset: Int) {
        child.offsetTopAndBottom(-offset)
    }

    /**
     * Throws ClassCastException if a child's params are not this class's LayoutParams.
     */
    private val View.beelineParams: LayoutParams
        get() = layoutParams as LayoutParams

    /**
     *
     * @param child         the view to be laid out
     * @param top           where should the top edge of this view be layout at in vertical direction
     * @param bottom        where should the bottom edge of this view be layout at in vertical direction
     */
    private fun layoutChild(child: View, top: Int, bottom: Int) {
        child.translationZ = child.beelineParams.translationZ
        // Span 1 with LEFT takes [contentLeft, centerX] and span 1 with RIGHT takes [centerX,
        // contentRight]. Any other span takes the full content width: with width 1080 and no
        // padding, the left half is 0..540.
        val pair: Pair<Int, Int> = when (child.beelineParams.gravity) {
            BeelineLayoutManager.Gravity.LEFT -> Pair(contentLeft, if (child.beelineParams.spanSize == 1) centerX else contentRight)
            BeelineLayoutManager.Gravity.RIGHT -> Pair(if (child.beelineParams.spanSize == 1) centerX else contentLeft, contentRight)
        }
        layoutDecoratedWithMargins(child, pair.first,
                top,
                pair.second,
                bottom)
    }

    /**
     * @param child the view to be measured
     */
    private fun measureChild(child: View) {
        // Height used is 0, so vertical size comes only from the child's own spec.
        measureChildWithMargins(child, if (child.beelineParams.spanSize == 1) halfContentWidth else 0, 0)
    }

    /**
     * Adds views above child 0, one adapter position at a time, each inserted at index 0. It stops
     * once the lower boundary for the next item is above the visible top, or once position 0 is
     * reached.
     */
    private fun fillUp(recycler: RecyclerView.Recycler) {

        if (childCount == 0) {
            return
        }

        val topView = getChildAt(0)

        val topAdapterPosition = getPosition(topView!!)

        if (topAdapterPosition == 0) {
            return
        }

        val topViewParams = topView.beelineParams

        // For a staggered top view, the item above may reach down to heightRatio of its height:
        // top 500, height plus margins 400, ratio 0.5 gives bottomEdge 700.
        var bottomEdge = if (topViewParams.staggered)
            getDecoratedTop(topView) - topViewParams.topMargin + ((topView.measuredHeight + topViewParams.verticalMargin) * topViewParams.heightRatio).toInt()
        else
            getDecoratedBottom(topView)

        var topEdge = getDecoratedTop(topView) - topViewParams.topMargin

        // Without clipToPadding, views are filled into the top padding up to y 0.
        val minEdge = if (clipToPadding) contentTop else 0

        var upperAdapterPosition = topAdapterPosition - 1
        while (upperAdapterPosition >= 0) {
            if (bottomEdge < minEdge) {
                break
            }
            val previous = recycler.getViewForPosition(upperAdapterPosition)

            // Keeps anchorPosition equal to child 0's adapter position.
            anchorPosition--
            addView(previous, 0)
            bindConfig(previous, upperAdapterPosition)
            measureChild(previous)

            val params = previous.beelineParams
            if (params.staggered) {

                // Continuing the example, with topEdge 500 and a new item of height 300 and ratio
                // 0.5: bottom = min(700, 650) = 650 and top = 350, so the next limit is 350 + 150
                // = 500.
                bottomEdge = Math.min(bottomEdge, topEdge + ((previous.measuredHeight + params.verticalMargin) * params.heightRatio).toInt())
                topEdge = bottomEdge - previous.measuredHeight - params.verticalMargin
                layoutChild(previous,
                        topEdge,
                        bottomEdge
                )
                bottomEdge = topEdge + ((previous.measuredHeight + params.verticalMargin) * params.heightRatio).toInt()
            } else {
                topEdge = bottomEdge - previous.measuredHeight - params.verticalMargin
                layoutChild(previous,
                        topEdge,
                        bottomEdge
                )
            }

            upperAdapterPosition--
        }
    }

    /**
     * Appends views below the last child. With no children it starts at anchorPosition, placed at
     * contentTop + anchorOffset. If the anchor is past itemCount, as after the data shrinks, it
     * resets to position 0 at contentTop.
     */
    private fun fillDown(recycler: RecyclerView.Recycler, itemCount: Int) {

        val bottomView: View?

        var bottomAdapterPosition: Int
        var topEdge: Int
        var bottomEdge: Int
        if (childCount > 0) {
            bottomView = getChildAt(childCount - 1)
            bottomAdapterPosition = getPosition(bottomView!!) + 1
            // Next item may start heightRatio of this view's height above its bottom: bottom 900,
            // height 400, ratio 0.25 gives topEdge 800.
            topEdge = if (bottomView.beelineParams.staggered)
                getDecoratedBottom(bottomView) + bottomView.beelineParams.bottomMargin - ((bottomView.measuredHeight + bottomView.beelineParams.verticalMargin) * bottomView.beelineParams.heightRatio).toInt()
            else
                getDecoratedTop(bottomView)
            bottomEdge = getDecoratedBottom(bottomView) + bottomView.beelineParams.bottomMargin
        } else {
            bottomAdapterPosition = 0
            topEdge = contentTop + if (anchorPosition < itemCount) anchorOffset else 0
            bottomEdge = contentTop + if (anchorPosition < itemCount) anchorOffset else 0
            if (anchorPosition < itemCount) {
                bottomAdapterPosition = anchorPosition
            } else {
                anchorPosition = 0
                anchorOffset = 0
            }
        }

        val maxEdge = if (clipToPadding) contentBottom else height

        var lowerAdapterPosition = bottomAdapterPosition
        while (lowerAdapterPosition < itemCount) {
            // Checked before adding, so no item starting below the visible bottom is created.
            if (topEdge > maxEdge) {
                break
            }
            val next = recycler.getViewForPosition(lowerAdapterPosition)

            addView(next)
            bindConfig(next, lowerAdapterPosition)
            measureChild(next)

            val params = next.beelineParams
            if (params.staggered) {
                // staggered children overlap: the next one may start heightRatio of this child's height above its bottom
                val childTop = Math.max(topEdge, bottomEdge - ((next.measuredHeight + params.verticalMargin) * params.heightRatio).toInt())
                bottomEdge = childTop + next.measuredHeight + params.verticalMargin
                layoutChild(next,
                        childTop,
                        bottomEdge
                )
                topEdge = bottomEdge - ((next.measuredHeight + params.verticalMargin) * params.heightRatio).toInt()
            } else {
                bottomEdge = topEdge + next.measuredHeight + params.verticalMargin
                layoutChild(next,
                        topEdge,
                        bottomEdge
                )
            }

            lowerAdapterPosition++
        }
    }

    /**
     * Recycles the children that lie entirely outside the visible area, above or below it.
     */
    private fun recycleInvisibleViews(recycler: RecyclerView.Recycler) {

        if (childCount == 0) {
            return
        }

        // Counts leading children whose margin-inclusive bottom is above the visible top, stopping
        // at the first that is not.
        var topRemoveCount = 0
        run {
            var i = 0
            val n = childCount
            while (i < n) {
                val view = getChildAt(i)
                val params = view!!.beelineParams
                val minEdge = if (clipToPadding) contentTop else 0
                if (getDecoratedBottom(view) + params.bottomMargin < minEdge) {
                    topRemoveCount++
                } else {
                    break
                }
                i++
            }
        }

        // Ends as the index of the last child to keep. For example, with topRemoveCount 1 and
        // child 3 the first below the bottom, it goes 2, 3, then back to 2, so children 3 and up
        // are removed.
        var bottomRemoveCount = topRemoveCount
        val n = childCount
        var i = topRemoveCount
        while (i < n) {
            val view = getChildAt(i)
            val params = view!!.beelineParams
            val maxEdge = if (clipToPadding) contentBottom else height
            if (getDecoratedTop(view) - params.topMargin > maxEdge) {
                bottomRemoveCount--
                break
            } else {
                bottomRemoveCount++
            }
            i++
        }

        var i2 = childCount - 1
        // Bottom children are removed first, and top ones from the highest index down, so each
        // index still points at the intended child.
        while (i2 >= bottomRemoveCount + 1) {
            removeAndRecycleViewAt(i2, recycler)
            i2--
        }


        for (i1 in topRemoveCount - 1 downTo 0) {
            removeAndRecycleViewAt(i1, recycler)
        }

        // Keeps anchorPosition equal to the new child 0's adapter position.
        anchorPosition += topRemoveCount
    }

    override fun generateLayoutParams(c: Context, attrs: AttributeSet): RecyclerView.LayoutParams {
        // Wrapped in this class's LayoutParams so beelineParams can cast it; the extra fields
        // start at their defaults.
        val recyclerViewLayoutParams = super.generateLayoutParams(c, attrs)
        return LayoutParams(recyclerViewLayoutParams)
    }

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams): RecyclerView.LayoutParams {
        val recyclerViewLayoutParams = super.generateLayoutParams(lp)
        return LayoutParams(recyclerViewLayoutParams)
    }

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        // Full width by default; the actual width comes from measureChild and layoutChild.
        return LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
    }

    override fun canScrollVertically(): Boolean {
        return true
    }

    /**
     * Each pass scraps every child and rebuilds from the anchor pair alone, so anchorPosition and
     * anchorOffset must be current before layout.
     */
    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {

        detachAndScrapAttachedViews(recycler)

        // With no items, nothing is reattached and the anchor is left unchanged.
        if (state.itemCount <= 0) {// No data provided
            return
        }
        // Anchor position and offset defined by user

        fillDown(recycler, state.itemCount)
    }

    override fun onSaveInstanceState(): Parcelable? {
        return State(anchorPosition, anchorOffset)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Any other Parcelable is ignored; the restored anchor takes effect on the next
        // onLayoutChildren.
        when (state) {
            is State -> {
                anchorPosition = state.anchorPosition
                anchorOffset = state.anchorOffset
            }
        }
    }

    /**
     * Places the position at the content top on the next layout; an out-of-range position falls
     * back to 0 in fillDown.
     */
    override fun scrollToPosition(position: Int) {
        anchorPosition = position
        anchorOffset = 0
        requestLayout()
    }

    /**
     * Offsets the children step by step, filling in new ones where needed,
     * then recycles the children that are out of sight.
     *
     * @param amount    How much vertical space to scroll in pixels
     * @return The actually scrolled amount
     */

    override fun scrollVerticallyBy(amount: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {

        var consumed = 0
        var offset: Int

        // make sure this scrollVerticallyBy can be performed
        if (childCount != 0) {

            if (amount < 0) { // scrolling upwards

                // The upward loop aligns child 0's margin-inclusive top with this edge at most,
                // then adds views above.
                val topEdge = if (clipToPadding) contentTop else 0
                while (consumed > amount) {// while we still have more scroll left

                    val topView = getChildAt(0)
                    // What is the offset to unseen the top of item
                    offset = Math.max(0, topEdge - (getDecoratedTop(topView!!) - topView.beelineParams.topMargin))

                    // consumed - amount is the scroll still left: with amount -100 and child 0
                    // sitting 30 px above the edge, the offset is 30 and consumed becomes -30.
                    offset = Math.min(offset, consumed - amount)

                    offsetChildren(-offset)

                    consumed -= offset

                    // Once the first adapter item is child 0, nothing lies above, so the method
                    // returns less than requested.
                    if (anchorPosition == 0)
                        break

                    fillUp(recycler)

                }
            } else if (amount > 0) {// scrolling downwards

                val bottomEdge = if (clipToPadding) contentBottom else height
                while (consumed < amount) {// while we still have more scroll left

                    val bottomView = getChildAt(childCount - 1)
                    val adapterPosition = getPosition(bottomView!!)
                    // What is the offset to unseen the bottom of item
                    offset = Math.max(0, getDecoratedBottom(bottomView) + bottomView.beelineParams.bottomMargin - bottomEdge)

                    // The remaining downward scroll caps the shift, as in the upward case.
                    offset = Math.min(offset, amount - consumed)

                    offsetChildren(offset)

                    consumed += offset

                    // Stops after the last adapter item's bottom has been aligned with the edge.
                    if (adapterPosition == state.itemCount - 1)
                        break

                    fillDown(recycler, state.itemCount)

                }
            }
        }

        // Runs after any scroll, including amount 0 or no children, and may advance
        // anchorPosition.
        recycleInvisibleViews(recycler)

        // Refreshes the anchor so a later layout pass rebuilds at the scrolled spot.
        computeAnchorOffset()

        return consumed
    }

    /**
     * Stores how far the top child sits from the content top.
     */
    private fun computeAnchorOffset() {

        var offset = 0

        if (childCount > 0) {
            // How much offset for current view

            val topView = getChildAt(0)
            // Decorated top -50, topMargin 10 and contentTop 0 give -60, which fillDown adds back
            // to contentTop to place the item where it was.
            offset = getDecoratedTop(topView!!) - topView.beelineParams.topMargin - contentTop

        }
        anchorOffset = offset

    }

    /**
     * Picks the half used by span-1 children; other spans fill the width regardless.
     */
    enum class Gravity {
        LEFT, RIGHT
    }

    /**
     * Queried per adapter position each time fillUp or fillDown adds a view.
     */
    interface ConfigLookup {
        fun heightRatioAt(position: Int): Float
        fun spanSizeAt(position: Int): Int
        fun translationZAt(position: Int): Float
        fun gravityAt(position: Int): Gravity
        fun staggeredAt(position:Int):Boolean
    }

    class LayoutParams : RecyclerView.LayoutParams {

        /**
         * 1 means half width; any other value means full width.
         */
        var spanSize: Int = 1
        var translationZ: Float = 1f
        var gravity: Gravity = Gravity.LEFT
        var staggered: Boolean = true
        /**
         * Fraction of this item's height plus margins that a neighbour may overlap. 0 stacks items
         * edge to edge, and 0.5 lets the next item start halfway up this one.
         */
        var heightRatio: Float = 0f

        constructor(width:Int, height: Int) : super(width, height){

        }

        constructor(source: ViewGroup.MarginLayoutParams) : super(source)

        /**
         * Added to measured heights so items are stacked by their margin boxes.
         */
        val verticalMargin: Int
            get() = topMargin + bottomMargin


    }

    class State(val anchorPosition: Int, val anchorOffset: Int) : Parcelable {

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Write order must match the read order in the Parcel constructor below.
            parcel.writeInt(anchorPosition)
            parcel.writeInt(anchorOffset)
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is State) return false

            if (anchorPosition != other.anchorPosition) return false
            if (anchorOffset != other.anchorOffset) return false

            return true
        }

        override fun hashCode(): Int {
            var result = anchorPosition
            result = 31 * result + anchorOffset
            return result
        }

        override fun toString(): String {
            return "State(anchorPosition=$anchorPosition, anchorOffset=$anchorOffset)"
        }


        /**
         * Naming the companion CREATOR exposes it as the static CREATOR field that Parcelable
         * unmarshalling looks up.
         */
        companion object CREATOR : Parcelable.Creator<State> {
            override fun createFromParcel(parcel: Parcel): State {
                return State(parcel)
            }

            override fun newArray(size: Int): Array<State?> {
                return arrayOfNulls(size)
            }
        }

        constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readInt())

    }
}
