/*
 * Creates a focusable WebView whose context, only on API 21 and 22, is swapped for one built by
 * createConfigurationContext from an empty Configuration. Other versions keep the given context.
 */
package com.drarerex.frame.provider.widget

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebView

class LollipopFixWebView : WebView {

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(wrapContext(context), attrs, defStyle) {

        this.isFocusable = true
        this.isFocusableInTouchMode = true


    }

    /**
     * Uses the platform webViewStyle as the default style.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, android.R.attr.webViewStyle)
}

fun wrapContext(context: Context): Context {
    return fixLollipopContext(context)
}

private fun fixLollipopContext(context: Context): Context {
    return if (Build.VERSION.SDK_INT in 21..22) context.createConfigurationContext(Configuration())
    else context
}
