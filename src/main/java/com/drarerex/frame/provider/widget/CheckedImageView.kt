/*
 * ImageView that is Checkable only through setChecked and toggle, with no click handling or
 * listeners. When checked, it adds state_checked to its drawable state so state-list drawables
 * switch.
 */
package com.drarerex.frame.provider.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import android.widget.ImageView

class CheckedImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr), Checkable {

    private var checked: Boolean = false

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // Redraws after every drawable state change so the image reflects the new state at once.
        invalidate()
    }

    override fun isChecked(): Boolean {
        return checked
    }

    public override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val drawableState: IntArray = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        }
        return drawableState
    }

    override fun setChecked(isChecked: Boolean) {
        // Setting the current value again skips the drawable refresh.
        if (isChecked != this.checked) {
            this.checked = isChecked
            refreshDrawableState()
        }
    }

    override fun toggle() {
        isChecked = !checked
    }

    companion object {
        private val CHECKED_STATE_SET = intArrayOf(
            android.R.attr.state_checked
        )
    }
}
