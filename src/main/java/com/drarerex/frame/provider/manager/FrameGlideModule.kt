/*
 * Glide module that sets app-wide default request options: decode images as ARGB_8888 and never
 * use hardware bitmaps.
 */
package com.drarerex.frame.provider.manager

import android.content.Context
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions

open class FrameGlideModule : AppGlideModule() {
    override fun applyOptions(context: Context, builder: GlideBuilder) {

        builder.setDefaultRequestOptions(RequestOptions()
            .format(DecodeFormat.PREFER_ARGB_8888)
            .disallowHardwareConfig())

    }
}
