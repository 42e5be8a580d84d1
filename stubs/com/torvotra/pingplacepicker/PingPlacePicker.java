package com.torvotra.pingplacepicker;

import android.content.Intent;

import com.google.android.libraries.places.api.model.Place;

/**
 * Stand-in for com.torvotra.pingplacepicker.PingPlacePicker (a vendored place picker whose
 * source and artifact are absent; it runs on Google Maps and Places): reads the picked place
 * from the picker's result Intent.
 */
public final class PingPlacePicker {

    static final String EXTRA_PLACE = "extra_place";

    private PingPlacePicker() {
    }

    public static Place getPlace(Intent data) {
        return data.getParcelableExtra(EXTRA_PLACE);
    }
}
