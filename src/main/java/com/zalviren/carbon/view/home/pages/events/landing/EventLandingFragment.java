/*
 * Shows one event's landing screen: a list of the event's visible components, pull to refresh, and
 * an exit button that asks for a review first. The presenter drives loading and answers through
 * the EventLandingView callbacks here, which fill the tiles from Realm, stop the refresh spinner
 * and show or hide a loading popup. A tapped tile goes through openComponentDetail, which either
 * opens a sub-screen in the same container or asks the presenter to fetch something first; the
 * fetch then comes back to openListItem, openWebItem or openLiveStreamDetail. The injected graph
 * is one static sub-component shared by every instance and by the follow-us screen. The event id
 * comes only from the Builder and is restored on recreation.
 */
package com.zalviren.carbon.view.home.pages.events.landing;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalviren.carbon.R;
import com.zalviren.carbon.dagger.controller.home.HomeControllerComponent;
import com.zalviren.carbon.dagger.controller.home.events.landing.EventLandingModule;
import com.zalviren.carbon.dagger.controller.home.events.landing.EventLandingSubComponent;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.view.home.pages.events.attendeelist.AttendeeListFragment;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.EventProgress;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.LiveStream;
import com.zalviren.carbon.model.entity.WebItem;
import com.zalviren.carbon.model.event.OpenEventsHomeInHomeActivityEvent;
import com.zalviren.carbon.provider.manager.review.CarbonReviewManager;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.view.home.HomeActivity;
import com.zalviren.carbon.view.home.pages.events.agenda.AgendaToolbarFragment;
import com.zalviren.carbon.view.home.pages.events.customcomponentlist.CustomListToolbarFragment;
import com.zalviren.carbon.view.home.pages.events.customdetail.CustomDetailToolbarFragment;
import com.zalviren.carbon.view.home.pages.events.followus.FollowUsToolbarFragment;
import com.zalviren.carbon.view.home.pages.events.livestream.LiveStreamDetailToolbarFragment;
import com.zalviren.carbon.provider.helper.EventHelper;
import com.zalviren.carbon.view.home.pages.events.announcement.AnnouncementListToolbarFragment;
import com.zalviren.carbon.view.home.pages.events.overview.EventOverviewFragment;
import com.zalviren.carbon.view.home.pages.events.wall.WallToolbarFragment;
import com.zalviren.carbon.view.home.pages.events.map.MapToolbarFragment;
import com.zalviren.carbon.view.home.pages.events.qr.QrItemToolbarFragment;
import com.drarerex.frame.model.VariableHolder;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder;
import com.drarerex.frame.provider.event.EventBusManager;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.manager.OpenUriProvider;
import com.drarerex.frame.provider.widget.OnAsyncSetter;
import com.drarerex.frame.view.fragment.BaseFragment;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragment;
import com.drarerex.frame.view.helper.MultiStateFrameLayout;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * An event's landing page: its components as tiles, pull to refresh, leave; a tile opens the component.
 */
public class EventLandingFragment extends BaseToolbarFragment<EventLandingView, EventLandingPresenter> implements EventLandingView {

    /**
     * Shared by all instances; the second field records which home component the cached
     * sub-component was made from, so the two are always replaced together.
     */
    private static EventLandingSubComponent eventLandingSubComponent;
    private static HomeControllerComponent eventLandingHomeControllerComponent;

    @Inject
    protected EventLandingPresenter presenter;
    @Inject
    protected OpenUriProvider openUriProvider;
    @Inject
    protected CarbonReviewManager reviewManager;
    @Inject
    protected CarbonTelemetryListener telemetry;

    private long eventId;
    private String timezone;
    private MultiStateFrameLayout multiStateFrameLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The anonymous listener reads telemetry and calls openComponentDetail only when a tile is
     * tapped, not when the field is built, so it uses whatever the injected fields hold at tap
     * time.
     */
    private final ComponentAdapter componentAdapter = new ComponentAdapter(new BaseRecyclerAdapter.ItemClickListener<Component>() {
        @Override
        public void onItemClicked(Component component) {
            telemetry.trackComponentClick(component);
            openComponentDetail(component.getTypeId(), component.getId());
        }
    });
    /**
     * At most one popup is kept; getEventLoadingPopupWindow replaces it when a load of the other
     * kind (real or not) is asked for.
     */
    private EventLoadingPopupWindow eventLoadingPopupWindow;

    /**
     * Made on the home graph and made again when Home has made a new one.
     */
    public static synchronized EventLandingSubComponent getEventLandingSubComponent() {
        final HomeControllerComponent homeControllerComponent = HomeActivity.getHomeControllerComponent();
        // The home component is compared by identity, so a rebuilt home graph (a new object)
        // forces a new sub-component even when the cached one is not null; synchronized keeps the
        // two static fields consistent across threads.
        if (eventLandingSubComponent == null || eventLandingHomeControllerComponent != homeControllerComponent) {
            eventLandingHomeControllerComponent = homeControllerComponent;
            eventLandingSubComponent = homeControllerComponent.createEventLandingSubComponent(new EventLandingModule());
        }
        return eventLandingSubComponent;
    }

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_event_landing;
    }

    @Override
    protected EventLandingPresenter initPresenter() {
        return presenter;
    }

    @Override
    protected EventLandingView initBaseView() {
        return this;
    }

    @Override
    protected MultiStateFrameLayout initMultiStateLayout() {
        return multiStateFrameLayout;
    }

    @Override
    protected void initDagger() {
        super.initDagger();
        // Fills the @Inject fields from the shared sub-component; until this runs, initPresenter
        // hands back null.
        getEventLandingSubComponent().inject(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The views are looked up before super.onViewCreated, since initMultiStateLayout returns
        // this field and would return null before this line.
        multiStateFrameLayout = view.findViewById(R.id.multiStateFrameLayout);
        swipeRefreshLayout = view.findViewById(R.id.swipe_event_landing);
        final RecyclerView recyclerView = view.findViewById(R.id.recycler_component_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(componentAdapter);
        // The lambda reads eventId when the user pulls, so it uses the restored id after
        // recreation.
        swipeRefreshLayout.setOnRefreshListener(() -> presenter.refreshEventCompletely(eventId));
        view.findViewById(R.id.button_exit_event).setOnClickListener(v -> askReviewAndExit());
        super.onViewCreated(view, savedInstanceState);

        // The first badge check passes true; onResumeOnReturn passes false for later checks.
        presenter.setupEvent(eventId);
        presenter.checkBadgeUpdate(eventId, true);
        // A review the review manager still holds as unsent is resent with isResent true, using
        // the manager's own event id and answer, which need not match this screen's event.
        if (reviewManager.isWillBeSent()) {
            presenter.sendReview(reviewManager.getEventId(), reviewManager.getResponse(), reviewManager.getNote(), true);
        }
    }

    private void askReviewAndExit() {
        // Both answers send the review with a null note and then exit the event, in that order;
        // the neutral cancel button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(requireContext())
                .setMessage(R.string.event_landing_review_question)
                .setPositiveButton(R.string.event_landing_review_yes, (dialog, which) -> {
                    presenter.sendReview(eventId, true, null);
                    presenter.exitEvent(eventId);
                })
                .setNegativeButton(R.string.event_landing_review_no, (dialog, which) -> {
                    presenter.sendReview(eventId, false, null);
                    presenter.exitEvent(eventId);
                })
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onResumeOnReturn() {
        super.onResumeOnReturn();
        presenter.checkBadgeUpdate(eventId, false);
    }

    @Override
    public void onDestroyView() {
        // The popup is anchored on this fragment's root view, so it is dismissed while that view
        // still exists.
        dismissEventLoading();
        super.onDestroyView();
    }

    @Override
    public void setupEvent(Event event) {
        // Fills the title and tiles before switching the layout to its content state, so the
        // content never shows empty.
        setupPrimaryViews(event);
        onContentState();
    }

    @Override
    public void setupPrimaryViews(Event event) {
        setToolbarTitle(event.getName());
        // The timezone is null when the event has no location; the null is passed on as is to the
        // attendee, announcement, custom list and custom detail screens.
        timezone = event.getEventLocation() != null ? event.getEventLocation().getTimezone() : null;
        // copyFromRealm detaches the components, so the adapter can keep them after the try block
        // closes this Realm. Example: components with orderValue 3, 1 and 2 where the one at 2 is
        // hidden give tiles in the order 1, 3.
        try (Realm realm = Realm.getDefaultInstance()) {
            final ArrayList<Component> components = new ArrayList<>();
            for (Component component : realm.copyFromRealm(realm.where(Component.class).equalTo("eventId", event.getId())
                    .sort("orderValue", Sort.ASCENDING).findAll())) {
                if (!component.isHidden()) {
                    components.add(component);
                }
            }
            componentAdapter.swapItems(components);
        }
    }

    @Override
    public void onContentStateForLanding() {
        // Unlike onContentStateInner, this also switches the layout to its content state; both
        // hide the loading popup.
        onContentState();
        dismissEventLoading();
    }

    @Override
    public void onContentStateInner() {
        // Only stops the pull-to-refresh spinner and the popup; the layout state is left as it is.
        swipeRefreshLayout.setRefreshing(false);
        dismissEventLoading();
    }

    @Override
    public void onNoDataStateInner() {
        onContentStateInner();
        // The content already shown stays visible; only an error snackbar is added.
        showSnackbarError(R.string.please_try_again);
    }

    @Override
    public EventLoadingPopupWindow getEventLoadingPopupWindow(boolean isReal) {
        // A popup of the same kind is reused; a different kind dismisses the old one first so two
        // never show at once. Example: an indeterminate popup in use, then a real load asked for,
        // gives a new popup with a determinate bar. requireView throws if the fragment has no
        // view.
        if (eventLoadingPopupWindow == null || eventLoadingPopupWindow.isReal() != isReal) {
            dismissEventLoading();
            eventLoadingPopupWindow = new EventLoadingPopupWindow(requireView(), isReal);
        }
        return eventLoadingPopupWindow;
    }

    @Override
    public OnAsyncSetter<EventProgress> showEventLoading(boolean isReal) {
        final EventLoadingPopupWindow popupWindow = getEventLoadingPopupWindow(isReal);
        popupWindow.show();
        // The presenter pushes progress through this setter; it also dismisses the popup itself
        // once done reaches total.
        return popupWindow.getOnAsyncSetter();
    }

    private void dismissEventLoading() {
        if (eventLoadingPopupWindow != null) {
            eventLoadingPopupWindow.dismiss();
        }
    }

    @Override
    public void openComponentDetail(int componentType, long componentId) {
        Logger.debug(TAG, "openComponentDetail() called with: componentType = [" + componentType + "], componentId = [" + componentId + "]");
        // Each type either opens a sub-screen through openFragment, asks the presenter to fetch
        // first (the result comes back to openListItem, openWebItem or openLiveStreamDetail), or,
        // for a type not listed, shows a retry snackbar.
        switch (componentType) {
            case 1:
                // The event is read through EventHelper at tap time rather than kept from
                // setupPrimaryViews.
                openFragment(new EventOverviewFragment.Builder().event(EventHelper.getEvent(eventId)).eventId(eventId).joined(true));
                break;
            case 2:
                openFragment(new AgendaToolbarFragment.Builder().componentId(componentId));
                break;
            case 3:
                openFragment(new AttendeeListFragment.Builder().eventId(eventId).componentId(componentId).timezone(timezone));
                break;
            case 4:
                openFragment(new AnnouncementListToolbarFragment.Builder().componentId(componentId).timezone(timezone));
                break;
            case 5:
                // The follow-us screen gets this same shared sub-component, so it injects from the
                // same graph.
                openFragment(new FollowUsToolbarFragment.Builder().eventLandingSubComponent(getEventLandingSubComponent()).componentId(componentId));
                break;
            case 6:
            case 8:
            case 14:
                // With exactly one Item the presenter fetches it and openListItem opens its detail
                // directly; with zero or several the list screen opens.
                if (isSingleItemComponent(componentId)) {
                    presenter.fetchListItem(eventId, componentId);
                } else {
                    openFragment(new CustomListToolbarFragment.Builder().eventId(eventId).componentId(componentId).timezone(timezone));
                }
                break;
            case 7:
                openFragment(new WallToolbarFragment.Builder().componentId(componentId).eventId(eventId));
                break;
            case 9:
                presenter.fetchWebItem(componentId);
                break;
            case 10:
            case 11:
                openFragment(new MapToolbarFragment.Builder().eventId(eventId).componentId(componentId));
                break;
            case 13:
                openFragment(new QrItemToolbarFragment.Builder().eventId(eventId).componentId(componentId));
                break;
            case 15:
                presenter.fetchLiveStream(eventId, componentId);
                break;
            default:
                showSnackbarError(R.string.please_try_again);
        }
    }

    /**
     * A list component with one item opens straight to it.
     */
    private static boolean isSingleItemComponent(long componentId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Counts in Realm without loading the items; the Realm is closed when the try block
            // ends, after count has returned.
            return realm.where(Item.class).equalTo("componentId", componentId).count() == 1;
        }
    }

    @Override
    public void openListItem(Item item) {
        openFragment(new CustomDetailToolbarFragment.Builder().item(item).timezone(timezone).eventId(eventId));
    }

    @Override
    public void openWebItem(WebItem webItem) {
        openUriProvider.openInAppBrowser(webItem.getUrl());
    }

    @Override
    public void openLiveStreamDetail(LiveStream liveStream) {
        openFragment(new LiveStreamDetailToolbarFragment.Builder().eventId(eventId).liveStreamId(liveStream.getId()));
    }

    @Override
    public void goToHome() {
        EventBusManager.getInstance().post(new OpenEventsHomeInHomeActivityEvent());
    }

    private void openFragment(BaseFragment.CoreBuilder<?, ?> builder) {
        // A non-zero parent container wins, so nested screens stack in the host's container;
        // otherwise this screen's own outer frame is used. The chosen id is also handed to the
        // child, so its own openings land in the same container.
        final int containerId = getParentBaseContainerId() != 0 ? getParentBaseContainerId() : R.id.frame_event_landing_outer;
        addFragment(containerId, (BaseFragment) builder.parentBaseContainerId(containerId).build());
    }

    protected void setEventId(long eventId) {
        this.eventId = eventId;
    }

    /** What the builder set comes back when the system recreates this screen. */
    @Override
    protected List<VariableHolder> willSaveVariables() {
        List<VariableHolder> result = super.willSaveVariables();
        // The restore lambda casts to long, so the saved value must come back as a Long.
        result.add(new VariableHolder(eventId, value -> eventId = (long) value));
        return result;
    }

    public static class Builder extends BaseFragment.CoreBuilder<Builder, EventLandingFragment> {

        private long eventId;

        public Builder eventId(long eventId) {
            this.eventId = eventId;
            return this;
        }

        @Override
        protected Class<EventLandingFragment> initClass() {
            return EventLandingFragment.class;
        }

        @Override
        public EventLandingFragment build() {
            final EventLandingFragment result = super.build();
            // Set after the base build; if eventId was never called on the Builder the fragment
            // gets 0.
            result.setEventId(eventId);
            return result;
        }
    }

    static class ComponentAdapter extends BaseRecyclerAdapter<Component, ComponentAdapter.ComponentViewHolder> {

        ComponentAdapter(ItemClickListener<Component> itemClickListener) {
            super(itemClickListener);
        }

        @Override
        protected ComponentViewHolder initViewHolder(ViewGroup parent, int viewType) {
            return new ComponentViewHolder(inflateHolderView(parent, R.layout.item_event_landing_component));
        }

        @Override
        public void onBindViewHolder(@NonNull ComponentViewHolder holder, int position) {
            final Component component = itemList.get(position);
            holder.textName.setText(component.getName());
            // The click listener is set on every bind, so a recycled row reports the component
            // bound to it now, not the one it first showed.
            holder.itemView.setOnClickListener(v -> itemClickListener.onItemClicked(component));
        }

        static class ComponentViewHolder extends BaseRecyclerViewHolder {
            final TextView textName;

            ComponentViewHolder(@NonNull View itemView) {
                super(itemView);
                textName = itemView.findViewById(R.id.textName);
            }
        }
    }
}
