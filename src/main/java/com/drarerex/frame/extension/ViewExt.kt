/*
 * Extension functions that set a view's visibility to gone, visible or invisible.
 */
package com.drarerex.frame.extension

import android.view.View

fun View.hide() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.makeInvisible() {
    visibility = View.INVISIBLE
}
