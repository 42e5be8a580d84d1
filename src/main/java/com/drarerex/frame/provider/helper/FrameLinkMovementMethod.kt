/*
 * A link movement method for text views, kept as one shared instance, that puts the cursor at the
 * end of the text on setup and on focus and handles taps on clickable spans itself. A touch down
 * on a span selects that span's range, and a touch up calls its onClick. Other events, and taps
 * outside any span, go to Touch for scrolling.
 */
package com.drarerex.frame.provider.helper

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.method.Touch
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

class FrameLinkMovementMethod: LinkMovementMethod() {

    companion object {
        /**
         * Created lazily by ensureInstance and then reused by every caller of sharedInstance.
         */
        private var instance: FrameLinkMovementMethod? = null

        @JvmStatic
        @get:Synchronized
        val sharedInstance: FrameLinkMovementMethod
            get() = ensureInstance() ?: FrameLinkMovementMethod()

        @Synchronized
        private fun ensureInstance(): FrameLinkMovementMethod? {
            if (instance == null) {
                instance = FrameLinkMovementMethod()
            }

            return instance
        }
    }

    override fun onTakeFocus(view: TextView, text: Spannable, direction: Int) {
        // With FOCUS_DOWN set, the cursor moves to the end only while the view has no layout yet;
        // any other direction always moves it to the end.
        if (direction and View.FOCUS_DOWN != 0) {
            if (view.layout == null) {
                Selection.setSelection(text, text.length)
            }
        } else {
            Selection.setSelection(text, text.length)
        }
    }

    override fun canSelectArbitrarily(): Boolean {
        return true
    }

    override fun initialize(widget: TextView, text: Spannable) {
        Selection.setSelection(text, text.length)
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.action

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            var x = event.x.toInt()
            var y = event.y.toInt()

            // Converts the touch point to layout coordinates by removing padding and adding
            // scroll, e.g. a tap at x=50 with 16 left padding and scrollX 10 gives 44.
            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop

            x += widget.scrollX
            y += widget.scrollY

            val layout = widget.layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())
            // The zero-width range finds the spans covering the tapped offset; when several
            // overlap, only the first one is used.
            val spans = buffer.getSpans(off, off, ClickableSpan::class.java)
            if (spans.isNotEmpty()) {
                val link = spans[0]
                if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer, buffer.getSpanStart(link), buffer.getSpanEnd(link))
                } else if (action == MotionEvent.ACTION_UP) {
                    link.onClick(widget)
                }
                return true
            }
        }
        return Touch.onTouchEvent(widget, buffer, event)
    }
}
