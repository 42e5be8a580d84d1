/*
 * Static view helpers for layout size and visibility. setViewSize and fitToParentRatio write width
 * and height into the view's existing layout params and assign them back, which makes the view
 * request a new layout; fitToParentRatio gets its size from computeFittedSize. Both visibility
 * methods switch only between VISIBLE and GONE and lock on the companion object.
 */
package com.drarerex.frame.provider.utils

import android.util.Size
import android.view.View

class ViewUtils {
    companion object {
        /** Sets the view's layout width and height in pixels. */
        @JvmStatic
        fun setViewSize(view: View, width: Int, height: Int) {
            // The view must already have layout params.
            val layoutParams = view.layoutParams
            layoutParams.width = width
            layoutParams.height = height
            view.layoutParams = layoutParams
        }

        @JvmStatic
        @Synchronized
        fun setViewVisible(view: View?, isVisible: Boolean) {
            applyVisibility(view, isVisible)
        }

        private fun computeFittedSize(
            parentView: View,
            ratioWidth: Int,
            ratioHeight: Int
        ): Size {

            var newWidth: Int = parentView.width
            var newHeight: Int = parentView.height

            // Finds the largest box of the given ratio inside the parent. For 16:9 in a 1080x1920
            // parent, aspectRatio is 0.5625 and 1920 > 607.5, so the result is 1080x607. In a
            // 2000x1000 parent, 1000 is not above 1125, so the result is 1777x1000. A parent not
            // yet laid out (0x0) gives 0x0.
            val aspectRatio = ratioHeight.toFloat() / ratioWidth
            val heightWithAspectRatio = aspectRatio * parentView.width
            if (parentView.height > heightWithAspectRatio) newHeight =
                heightWithAspectRatio.toInt() else newWidth = (parentView.height / aspectRatio).toInt()

            return Size(newWidth, newHeight)
        }

        fun fitToParentRatio(childView: View, ratioWidth: Int, ratioHeight: Int) {
            val parentView = childView.parent
            // A child without a View parent, such as a detached one, is left unchanged.
            if (parentView !is View) return
            computeFittedSize(parentView, ratioWidth, ratioHeight).run {
                childView.layoutParams.apply {
                    width = this@run.width
                    height = this@run.height
                }.run { childView.layoutParams = this }
            }
        }

        @Synchronized
        fun applyVisibility(v: View?, isVisible: Boolean) {
            if (v == null) return
            (if (isVisible) View.VISIBLE else View.GONE).run {
                if (v.visibility != this) v.visibility = this
            }
        }
    }
}
