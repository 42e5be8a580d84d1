package com.drarerex.frame.provider.manager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.drarerex.frame.provider.helper.Logger;

import java.util.Map;

/**
 * Opens web and mail links in the app that handles them.
 */
public class OpenUriProvider {

    private static final String TAG = "OpenUriProvider";

    private final Context context;

    public OpenUriProvider(Context context) {
        this.context = context;
    }

    /** Opens the url in a browser on top of the app. */
    public void openInAppBrowser(String url) {
        openUri(context, url);
    }

    /** Opens a http(s) or mailto: url with the app that handles it. */
    public static void openUri(Context context, String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        final Intent intent = new Intent(url.startsWith("mailto:") ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, "openUri: no app for " + url, e);
        }
    }

    /** Appends the parameters to the url as a query, in the map's order. */
    public static String buildUrl(String baseUrl, Map<String, String> params) {
        final Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }
}
