/*
 * TextView that shows its text cut to trimLength characters plus an ellipsis while collapsed, and
 * the full text when expanded; each click flips between the two. setText and setTrimLength keep
 * the original and a precomputed trimmed copy. updateDisplayedText then shows whichever one the
 * collapsed flag selects.
 */
package com.drarerex.frame.provider.widget

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.drarerex.frame.R

class ExpandableTextView(context: Context, attrs: AttributeSet?) :
    AppCompatTextView(context, attrs) {

    var originalText: CharSequence? = null
        private set
    private var trimmedText: CharSequence? = null
    private var bufferType: BufferType? = null
    private var trimLength: Int = 0
    private var collapsed = true

    init {
        context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView)
            .run {
                trimLength = getInt(R.styleable.ExpandableTextView_trimLength, 200)
                recycle()
            }
        // Rebuilds the trimmed text now that trimLength holds its configured value.
        trimmedText = trimText(originalText)
        if (originalText != null) updateDisplayedText()

        // Setting another click listener on this view replaces this one and stops the toggling.
        setOnClickListener {
            collapsed = !collapsed
            updateDisplayedText()
        }
    }

    private fun trimText(text: CharSequence?): CharSequence? = text?.let {
        if (text.length > trimLength) {
            // Keeps trimLength + 1 characters with their spans: with trimLength 5, abcdefghij
            // becomes abcdef followed by the ellipsis.
            SpannableStringBuilder(text, 0, trimLength + 1).append('\u2026')
        } else {
            text
        }
    }

    private fun updateDisplayedText() {
        // Calling super bypasses the override, so originalText and trimmedText are not replaced by
        // the displayed copy.
        super.setText(displayableText, bufferType)
    }

    private val displayableText: CharSequence?
        get() = if (collapsed) trimmedText else originalText

    override fun setText(text: CharSequence?, type: BufferType) {
        originalText = text
        trimmedText = this@ExpandableTextView.trimText(text)
        bufferType = type
        updateDisplayedText()
    }

    /**
     * @param length the length to be trimmed.
     */
    fun setTrimLength(length: Int) {
        trimLength = length
        trimmedText = trimText(originalText)
        updateDisplayedText()
    }

    fun getTrimLength() = trimLength
}
