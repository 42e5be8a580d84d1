/*
 * Builds a checkable reminder button by inflating a layout with an icon and a label, then
 * configuring them from the ReminderButton styleable attributes. When the icon attribute is set,
 * the icon is shown and the label gets the small text size; otherwise the label gets the regular
 * size. Background, icon tint and label colour come from fixed resources and are applied last, so
 * they replace whatever the inflated layout set for them.
 */
package com.zalviren.carbon.provider.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.CheckedTextView
import com.zalviren.carbon.R
import com.drarerex.frame.extension.show
import com.drarerex.frame.provider.helper.ResourceHelper
import com.drarerex.frame.provider.widget.CheckedConstraintLayout
import com.drarerex.frame.provider.widget.CheckedImageView

/**
 * Reminder button that displays an icon with label or just a labeled text.
 */
class ReminderButton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : CheckedConstraintLayout(context, attrs, defStyleAttr) {

    init {
        // Attaching the inflated children to this layout is what lets the findViewById lookups
        // below find the icon and label.
        LayoutInflater.from(context).inflate(R.layout.layout_reminder_button, this, true)

        // With both default style arguments at 0, values come only from the XML attributes and the
        // theme.
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.ReminderButton, 0, 0)
        val icon = typedArray.getDrawable(R.styleable.ReminderButton_icon)

        if (icon != null) {
            findViewById<CheckedImageView>(R.id.icon).apply {
                setImageDrawable(icon)
                show()
            }

            findViewById<CheckedTextView>(R.id.label)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_small))
        } else {
            findViewById<CheckedTextView>(R.id.label)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_regular))
        }

        findViewById<CheckedTextView>(R.id.label).text = typedArray.getText(R.styleable.ReminderButton_android_text)
        // The array is recycled only after the label text has been read from it, since it must not
        // be read after recycling.
        typedArray.recycle()

        background = ResourceHelper.getDrawable(R.drawable.bg_reminder_item)
        findViewById<CheckedImageView>(R.id.icon).imageTintList = ResourceHelper.getColorStateList(R.color.reminder_item_color)
        findViewById<CheckedTextView>(R.id.label).setTextColor(ResourceHelper.getColorStateList(R.color.reminder_item_color))
    }
}
