package com.drarerex.frame.provider.utils;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;

import com.drarerex.frame.core.FrameApp;

public final class FileUtils {

    private FileUtils() {
    }

    /** The display name of the content, else the last path segment; null when there is none. */
    @Nullable
    public static String getFileName(Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = FrameApp.instance.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            }
        }
        return uri.getLastPathSegment();
    }

    /** The mime type from the content resolver or the file extension; null when unknown. */
    @Nullable
    public static String getMimeType(Uri uri) {
        if ("content".equals(uri.getScheme())) {
            return FrameApp.instance.getContentResolver().getType(uri);
        }
        final String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }
}
