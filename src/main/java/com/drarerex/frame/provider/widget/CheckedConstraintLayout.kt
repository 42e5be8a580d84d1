/*
 * Abstract ConstraintLayout that is itself Checkable and clickable, and reads its initial state
 * from the checked styleable attribute. Every real change of the flag goes through setChecked.
 * setChecked copies the state to direct Checkable children, notifies registered listeners in order
 * and refreshes the drawable state so state_checked selectors redraw. A click can only check the
 * layout; unchecking needs setChecked(false) or toggle().
 */
package com.drarerex.frame.provider.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import com.drarerex.frame.R

/**
 * The framework to provide checkable [ConstraintLayout] and sync children state [Checkable]
 */
abstract class CheckedConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), Checkable {
    /**
     * Declared before init so that setChecked can iterate it when the attribute sets the initial
     * state.
     */
    private val listeners = arrayListOf<OnCheckedChangeListener>()
    private var checked: Boolean = false

    init {
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.CheckedConstraintLayout,
            0,
            0
        ).run {
            isChecked = getBoolean(R.styleable.CheckedConstraintLayout_checked, isChecked)
            recycle()
        }
        isClickable = true
        isFocusable = true
    }

    /**
     * Duplicates are kept, so a listener added twice is notified twice.
     */
    fun addOnCheckChangeListener(onCheckedChangeListener: OnCheckedChangeListener) {
        listeners.add(onCheckedChangeListener)
    }

    override fun isChecked(): Boolean {
        return checked
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // One extra slot is reserved for the merged state_checked entry.
        val drawableState: IntArray = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        }
        return drawableState
    }

    override fun performClick(): Boolean {

        /*
         * Toggle the checked state before notifying anyone that we've been
         * clicked. An already checked view stays checked.
         */
        return if (isChecked) super.performClick() else {
            toggle()
            super.performClick()
        }
    }

    fun removeOnCheckChangeListener(onCheckedChangeListener: OnCheckedChangeListener) {
        listeners.remove(onCheckedChangeListener)
    }

    override fun setChecked(checked: Boolean) {
        if (this.checked != checked) {
            this.checked = checked
            // Only direct children are synced. Children added later keep their own state until the
            // next change.
            children.filter { it is Checkable }.forEach { child: View ->
                (child as Checkable).isChecked = checked
            }
            // Listeners run after the children are updated, so they see the synced state.
            listeners.forEach {
                it.onCheckedChanged(this, this.checked)
            }
            refreshDrawableState()
        }
    }

    override fun toggle() {
        isChecked = !checked
    }

    interface OnCheckedChangeListener {
        fun onCheckedChanged(view: View, state: Boolean)
    }

    companion object {
        private val CHECKED_STATE_SET = intArrayOf(
            android.R.attr.state_checked
        )
    }
}
