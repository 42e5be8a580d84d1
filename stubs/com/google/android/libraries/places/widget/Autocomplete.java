package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

/**
 * Stand-in for com.google.android.libraries.places.widget.Autocomplete (Google Places SDK; its
 * search screen is a Google service that cannot be had here): the Intent that asks for the
 * search screen, and the place or status a result Intent carries. No activity answers the Intent,
 * so a result comes only from whoever sets one.
 */
public final class Autocomplete {

    static final String EXTRA_PLACE = "places/selected_place";
    static final String EXTRA_STATUS = "places/status";
    private static final String ACTION = "com.google.android.libraries.places.widget.AUTOCOMPLETE";

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {
        return intent.getParcelableExtra(EXTRA_PLACE);
    }

    /** The status in the result; none means the search was cancelled. */
    public static Status getStatusFromIntent(Intent intent) {
        Status status = intent.getParcelableExtra(EXTRA_STATUS);
        return status != null ? status : Status.RESULT_CANCELED;
    }

    /** Builds the Intent of the search screen. */
    public static class IntentBuilder {
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public Intent build(Context context) {
            return new Intent(ACTION).setPackage(context.getPackageName());
        }
    }
}
