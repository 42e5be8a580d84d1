package com.google.android.libraries.places.widget.model;

/** Stand-in for the Places SDK's AutocompleteActivityMode (see widget.Autocomplete): how the search screen shows. */
public enum AutocompleteActivityMode { FULLSCREEN, OVERLAY }
