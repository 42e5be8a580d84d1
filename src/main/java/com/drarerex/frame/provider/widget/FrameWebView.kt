/*
 * WebView that forwards scroll, over-scroll and nested-scroll events to one optional
 * OnScrollChangedCallback after its own handling, and turns touch events into Direction reports.
 * onTouchEvent lets WebView process each event first and always returns WebView's result, so the
 * reports never change what the page consumes. A down event stores the start point, and move and
 * up events measure their offsets from it against MIN_DISTANCE. The vertical scroll metric
 * overrides only delegate.
 */
package com.drarerex.frame.provider.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import com.drarerex.frame.provider.helper.Logger
import kotlin.math.abs

class FrameWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.webViewStyle) :
    WebView(context, attrs, defStyleAttr) {
    interface OnScrollChangedCallback {
        fun onSwipe(directions: Direction)
        fun onScrolled(l: Int, t: Int, oldL: Int, oldT: Int)
        fun onOverScrolled2(
            scrollX: Int,
            scrollY: Int,
            clampedX: Boolean,
            clampedY: Boolean
        )

        fun onNestedScroll(
            target: View,
            dxConsumed: Int,
            dyConsumed: Int,
            dxUnconsumed: Int,
            dyUnconsumed: Int
        )
    }

    /**
     * DOWN marks a finger down and UP a lift without a swipe. TOP means the finger moved up,
     * BOTTOM down, LEFT left and RIGHT right.
     */
    enum class Direction {
        UP,
        DOWN,
        CANCEL,
        TOP,
        BOTTOM,
        LEFT,
        RIGHT
    }

    /**
     * Start coordinates persist until the next ACTION_DOWN. The up and move values are read only
     * in the branch that sets them.
     */
    private var downX = 0f
    private var upX = 0f
    private var moveX = 0f
    private var downY = 0f
    private var upY = 0f
    private var moveY = 0f
    /**
     * Only one callback is held: setting another replaces it, and null stops all reports.
     */
    private var onScrollChangedCallback: OnScrollChangedCallback? = null
    fun getOnScrollChangedCallback(): OnScrollChangedCallback? = onScrollChangedCallback

    fun setOnScrollChangedCallback(onScrollChangedCallback: OnScrollChangedCallback?) {
        this.onScrollChangedCallback = onScrollChangedCallback
    }

    override fun onNestedScroll(
        target: View,
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int
    ) {
        // WebView handles the scroll first; the callback only observes it.
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed)
        onScrollChangedCallback?.onNestedScroll(
            target,
            dxConsumed,
            dyConsumed,
            dxUnconsumed,
            dyUnconsumed
        )
    }

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
        onScrollChangedCallback?.onOverScrolled2(scrollX, scrollY, clampedX, clampedY)
    }

    override fun computeScroll() {
        super.computeScroll()
    }

    override fun computeVerticalScrollRange(): Int =
        super.computeVerticalScrollRange()

    override fun computeVerticalScrollOffset(): Int =
        super.computeVerticalScrollOffset()

    override fun computeVerticalScrollExtent(): Int =
        super.computeVerticalScrollExtent()

    /**
     * l and t are the new scroll offsets and oldl and oldt the previous ones, as View passes them.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        onScrollChangedCallback?.onScrolled(l, t, oldl, oldt)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val bool = super.onTouchEvent(event)
        // we need implement scrolling to Top, Bottom, left, and right separately
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                onScrollChangedCallback?.onSwipe(Direction.DOWN)
                return bool
            }
            MotionEvent.ACTION_CANCEL -> {
                onScrollChangedCallback?.onSwipe(Direction.CANCEL)
            }
            // The horizontal axis wins on lift. Down at (100,100) and up at (150,300) give deltaX
            // -50, so RIGHT is reported and the vertical offset is never checked. Any offset above
            // MIN_DISTANCE is non-zero, so one of its two returns always fires.
            MotionEvent.ACTION_UP -> {
                upX = event.x
                upY = event.y
                val deltaX = downX - upX
                val deltaY = downY - upY
                // Offsets are float pixels, so a 1.5-pixel offset already passes the threshold of
                // 1.
                if (abs(deltaX) > MIN_DISTANCE) {
                    if (deltaX < 0) {
                        onScrollChangedCallback?.onSwipe(Direction.RIGHT)
                        return bool
                    }
                    if (deltaX > 0) {
                        onScrollChangedCallback?.onSwipe(Direction.LEFT)
                        return bool
                    }
                } else {
                    Logger.verbose(
                        "FrameWebView",
                        ("Swipe was only " + abs(deltaX) + " long, need at least " + MIN_DISTANCE)
                    )
                }
                if (abs(deltaY) > MIN_DISTANCE) {
                    if (deltaY < 0) {
                        onScrollChangedCallback?.onSwipe(Direction.BOTTOM)
                        return bool
                    }
                    if (deltaY > 0) {
                        onScrollChangedCallback?.onSwipe(Direction.TOP)
                        return bool
                    }
                } else {
                    Logger.verbose(
                        "FrameWebView",
                        ("Swipe was only " + abs(deltaY) + " long, need at least " + MIN_DISTANCE)
                    )
                    // Reached only when both offsets are at most MIN_DISTANCE, that is, a tap. The
                    // tap is reported as a click and then as UP.
                    this.performClick()
                }
                onScrollChangedCallback?.onSwipe(Direction.UP)
            }
            // Unlike the lift, a move does not return early. Down at (100,100) and a move to
            // (110,90) report RIGHT then TOP in the same event, and the reports repeat on every
            // move past the threshold.
            MotionEvent.ACTION_MOVE -> {
                moveX = event.x
                moveY = event.y
                val deltaX = downX - moveX
                val deltaY = downY - moveY
                if (abs(deltaX) > MIN_DISTANCE) {
                    if (deltaX < 0) {
                        onScrollChangedCallback?.onSwipe(Direction.RIGHT)
                    }
                    if (deltaX > 0) {
                        onScrollChangedCallback?.onSwipe(Direction.LEFT)
                    }
                } else {
                    Logger.verbose(
                        "FrameWebView",
                        ("Swipe was only " + abs(deltaX) + " long, need at least " + MIN_DISTANCE)
                    )
                }
                if (abs(deltaY) > MIN_DISTANCE) {
                    if (deltaY < 0) {
                        onScrollChangedCallback?.onSwipe(Direction.BOTTOM)
                    }
                    if (deltaY > 0) {
                        onScrollChangedCallback?.onSwipe(Direction.TOP)
                    }
                } else {
                    Logger.verbose(
                        "FrameWebView",
                        ("Swipe was only " + abs(deltaY) + " long, need at least " + MIN_DISTANCE)
                    )
                }
            }
        }
        return bool
    }

    companion object {
        private const val MIN_DISTANCE = 1
    }
}
