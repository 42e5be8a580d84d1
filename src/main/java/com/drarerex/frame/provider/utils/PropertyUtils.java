/*
 * Reads one value from a properties file in the app's assets. getProperty delegates to
 * getValueForKey, which opens the asset, loads it and looks up the key; an open or read failure is
 * logged and yields null instead of throwing.
 */
package com.drarerex.frame.provider.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.drarerex.frame.provider.helper.BreadcrumbHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class PropertyUtils {

    private static final String TAG = "PropertyUtils";

    private PropertyUtils() {
    }

    /** The value of key in the assets property file, or null. */
    public static String getProperty(Context context, String propertyFileName, String key) {
        return getValueForKey(context, propertyFileName, key);
    }

    public static String getValueForKey(Context context, String propertyFileName, String key) {
        dagger.internal.Preconditions.checkNotNull(context);

        AssetManager assetManager = context.getResources().getAssets();
        // Read from the /assets directory
        try (InputStream inputStream = assetManager.open(propertyFileName)) {
            Properties properties = new Properties();
            properties.load(inputStream);
            // Values loaded from a file are strings, so the cast holds; a missing key returns
            // null.
            return (String) properties.get(key);
        } catch (IOException e) {
            BreadcrumbHelper.logError(TAG, "getValueForKey: ", e);
        }

        return null;
    }
}
