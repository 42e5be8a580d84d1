package com.drarerex.frame.provider.utils;

import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * Null-safe string checks and helpers.
 */
public final class TextUtilsFrame {

    private TextUtilsFrame() {
    }

    /** True when the text is non-null and not empty. */
    public static boolean isNotEmpty(CharSequence text) {
        return text != null && text.length() > 0;
    }

    public static boolean hasContent(CharSequence text) {
        return isNotEmpty(text);
    }

    /** True when the text holds a character other than whitespace. */
    public static boolean hasText(CharSequence text) {
        return text != null && text.toString().trim().length() > 0;
    }

    public static boolean isNotBlank(String text) {
        return hasText(text);
    }

    /** Case-insensitive search of search in source; false when either is null. */
    public static boolean contains(String source, String search) {
        return source != null && search != null
                && source.toLowerCase(Locale.getDefault()).contains(search.toLowerCase(Locale.getDefault()));
    }

    /** Whether value passes a list filter: an empty filter passes everything. */
    public static boolean matchesFilter(String value, String filter) {
        return !isNotEmpty(filter) || contains(value, filter);
    }

    public static boolean areEqual(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    public static String join(String delimiter, String... parts) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                builder.append(delimiter);
            }
            builder.append(parts[i]);
        }
        return builder.toString();
    }

    /** Compares dotted version numbers: 1 when first is newer, -1 when older, else 0. */
    public static int compareVersions(String first, String second) {
        final String[] a = first == null ? new String[0] : first.split("\\.");
        final String[] b = second == null ? new String[0] : second.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            final int x = i < a.length ? parseLeadingInt(a[i]) : 0;
            final int y = i < b.length ? parseLeadingInt(b[i]) : 0;
            if (x != y) {
                return x > y ? 1 : -1;
            }
        }
        return 0;
    }

    private static int parseLeadingInt(String part) {
        final String digits = part.replaceAll("^\\D*(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** Shows the text in the view, or hides the view when the text is empty. */
    public static void fillText(String text, TextView view) {
        if (isNotEmpty(text)) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
