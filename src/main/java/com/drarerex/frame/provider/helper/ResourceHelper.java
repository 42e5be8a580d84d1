/*
 * Reads resources through the application instance stored in FrameApp, so callers without a
 * Context can get strings, colours, drawables, dimensions and values. Every lookup goes through
 * FrameApp.instance, which is set in FrameApp.onCreate, so none may run before then. The *ById
 * methods are aliases of the plain ones. Lookups use the application context, so they follow its
 * configuration rather than one activity's theme.
 */
package com.drarerex.frame.provider.helper;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.annotation.BoolRes;
import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.IntegerRes;
import androidx.annotation.PluralsRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.drarerex.frame.core.FrameApp;

/**
 * Resource lookups through the application context, for code that holds no Context.
 */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    public static Resources getResources() {
        return FrameApp.instance.getResources();
    }

    public static String getString(@StringRes int resId) {
        return getResources().getString(resId);
    }

    public static String getStringById(@StringRes int resId) {
        return getString(resId);
    }

    public static String getFormattedString(@StringRes int resId, Object... args) {
        // args fill the format specifiers of the string, e.g. %1$s, in order.
        return getResources().getString(resId, args);
    }

    public static String getFormattedStringById(@StringRes int resId, Object... args) {
        return getFormattedString(resId, args);
    }

    public static String getQuantityString(@PluralsRes int resId, int quantity, Object... args) {
        // quantity only picks the plural form; pass it again in args if the text prints the
        // number.
        return getResources().getQuantityString(resId, quantity, args);
    }

    public static int getColor(@ColorRes int resId) {
        // Returns the packed ARGB int, not the resource id.
        return ContextCompat.getColor(FrameApp.instance, resId);
    }

    /** The colour as "#AARRGGBB". */
    public static String getColorString(@ColorRes int resId) {
        // %08X pads to eight hex digits, so alpha is always written; e.g. opaque red 0xFFFF0000
        // gives "#FFFF0000".
        return String.format("#%08X", getColor(resId));
    }

    public static ColorStateList getColorStateList(@ColorRes int resId) {
        return ContextCompat.getColorStateList(FrameApp.instance, resId);
    }

    public static Drawable getDrawable(@DrawableRes int resId) {
        return ContextCompat.getDrawable(FrameApp.instance, resId);
    }

    public static float getDimension(@DimenRes int resId) {
        return getResources().getDimension(resId);
    }

    /**
     * Rounded to whole pixels, and at least 1 for a non-zero size, unlike getDimension.
     */
    public static int getDimensionPixelSize(@DimenRes int resId) {
        return getResources().getDimensionPixelSize(resId);
    }

    public static int getInteger(@IntegerRes int resId) {
        return getResources().getInteger(resId);
    }

    public static boolean getBoolean(@BoolRes int resId) {
        return getResources().getBoolean(resId);
    }

    public static boolean getBooleanById(@BoolRes int resId) {
        return getBoolean(resId);
    }
}
