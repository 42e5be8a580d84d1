package com.zalviren.carbon.model.base;

import com.zalviren.carbon.model.entity.FilterItem;

import java.util.ArrayList;

/**
 * A list adapter that the track filter popup drives: S is the row type, T the track type.
 */
public interface TrackFilterAdapterCallback<S, T extends FilterItem> {
    boolean isTrackAvailable();

    void setTrackAvailable(boolean trackAvailable);

    boolean isSelectAllActive();

    void setSelectAllActive(boolean selectAllActive);

    boolean isNoTrackActive();

    void setNoTrackActive(boolean noTrackActive);

    boolean isFavoriteEnabled();

    void setFavoriteEnabled(boolean favoriteEnabled);

    ArrayList<T> getTrackList();

    void setTrackList(ArrayList<T> trackList);

    boolean checkTrackCondition(S item);
}
