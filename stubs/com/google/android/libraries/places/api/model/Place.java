package com.google.android.libraries.places.api.model;

import android.os.Parcelable;

/**
 * Stand-in for com.google.android.libraries.places.api.model.Place (Google Places SDK: the served
 * 6.x has no Autocomplete widget, and the place search is a Google service): a place a picker
 * returns in its result Intent.
 */
public abstract class Place implements Parcelable {
}
