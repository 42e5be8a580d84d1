package com.drarerex.frame.extension

import android.view.View

/** Hides each view that is not null. */
fun hide(vararg views: View?) {
    views.forEach { it?.hide() }
}

/** Shows each view that is not null. */
fun show(vararg views: View?) {
    views.forEach { it?.show() }
}
