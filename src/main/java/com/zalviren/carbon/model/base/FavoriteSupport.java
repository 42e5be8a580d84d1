package com.zalviren.carbon.model.base;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the "favorites only" flag for adapters that hold no field of their own; an adapter that is
 * gone drops its flag. Off until set.
 */
public final class FavoriteSupport {

    private static final Map<TrackFilterAdapterCallback<?, ?>, Boolean> FAVORITE_ENABLED = new WeakHashMap<>();

    private FavoriteSupport() {
    }

    public static synchronized boolean isFavoriteEnabled(TrackFilterAdapterCallback<?, ?> callback) {
        return Boolean.TRUE.equals(FAVORITE_ENABLED.get(callback));
    }

    public static synchronized void setFavoriteEnabled(TrackFilterAdapterCallback<?, ?> callback, boolean favoriteEnabled) {
        FAVORITE_ENABLED.put(callback, favoriteEnabled);
    }
}
