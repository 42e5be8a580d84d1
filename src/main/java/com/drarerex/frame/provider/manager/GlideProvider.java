/*
 * Glide helpers. getDefaultOptions builds options that cache every image on disk, and loadImage
 * applies a base set of options and then a placeholder set to a request that loads a url into an
 * ImageView.
 */
package com.drarerex.frame.provider.manager;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public final class GlideProvider {

    private GlideProvider() {
    }

    public static RequestOptions getDefaultOptions() {
        // DiskCacheStrategy.ALL keeps both the fetched data and the transformed result on disk.
        return new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    /** Loads the image at url into the view, with the placeholder while it loads. */
    public static void loadImage(Context context, String url, ImageView target,
                                 RequestOptions placeholderOptions, RequestOptions defaultOptions) {
        // The placeholder options are applied after the defaults, so where both set the same
        // option the placeholder set wins.
        Glide.with(context)
                .load(url)
                .apply(defaultOptions)
                .apply(placeholderOptions)
                .into(target);
    }
}
