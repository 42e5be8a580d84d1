package com.drarerex.frame.provider.constants;

public final class StaticFields {

    /** Ids at or below this value are unset. */
    public static final long EMPTY_LONG = 0L;

    /** Id of an entity that does not exist. */
    public static final long INVALID_LONG = -1L;

    /** A long delay in milliseconds. */
    public static final long LARGE_DELAY = 2000L;

    public static final String EMPTY_STR = "";

    private StaticFields() {
    }
}
