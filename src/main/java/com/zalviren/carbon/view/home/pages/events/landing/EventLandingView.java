/*
 * Declares what the landing presenter may ask of its screen: layout and refresh state, the loading
 * popup and its progress setter, filling the event, and opening a component, a list item, a web
 * item or a live stream once the presenter has fetched it.
 */
package com.zalviren.carbon.view.home.pages.events.landing;

import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.EventProgress;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.LiveStream;
import com.zalviren.carbon.model.entity.WebItem;
import com.drarerex.frame.provider.widget.OnAsyncSetter;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView;

public interface EventLandingView extends BaseToolbarFragmentView {

    void onContentStateForLanding();

    void onContentStateInner();

    void onNoDataStateInner();

    EventLoadingPopupWindow getEventLoadingPopupWindow(boolean isReal);

    OnAsyncSetter<EventProgress> showEventLoading(boolean isReal);

    void setupEvent(Event event);

    void setupPrimaryViews(Event event);

    void openLiveStreamDetail(LiveStream liveStream);

    void openListItem(Item item);

    void openWebItem(WebItem webItem);

    void openComponentDetail(int componentType, long componentId);

    void goToHome();
}
