/*
 * Contract for the presenter of a component's item list: load its tracks and items for an event,
 * and store the track the user picks.
 */
package com.zalviren.carbon.view.home.pages.events.customcomponentlist;

import com.zalviren.carbon.model.entity.Track;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenter;

public interface CustomListToolbarPresenter extends BaseToolbarFragmentPresenter<CustomListToolbarView> {

    void executeComponent(long eventId, long componentId);

    void saveTrackSelection(long componentId, Track track);
}
