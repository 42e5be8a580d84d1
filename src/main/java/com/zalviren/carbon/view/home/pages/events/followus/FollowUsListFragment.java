/*
 * Shows the social accounts attached to one component as a clickable list inside the event-landing
 * screen. The Builder hands the fragment a subcomponent and a component id. initDagger injects the
 * presenter and telemetry listener from a child subcomponent. The fragment asks the presenter for
 * that component's list once its view exists, and again on retry. The presenter then fills the
 * list, or sets the empty-state text from the component's name, through the view interface this
 * fragment implements. Tapping a row records a telemetry event and then opens a URL built from the
 * account's type id and detail.
 */
package com.zalviren.carbon.view.home.pages.events.followus;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.zalviren.carbon.R;
import com.zalviren.carbon.R2;
import com.zalviren.carbon.dagger.controller.home.events.followus.FollowUsListModule;
import com.zalviren.carbon.dagger.controller.home.events.landing.EventLandingSubComponent;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.SocialAccount;
import com.zalviren.carbon.provider.helper.AccountHelper;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.view.home.pages.events.followus.adapter.FollowUsAdapter;
import com.zalviren.carbon.view.home.pages.events.landing.EventLandingFragment;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.manager.OpenUriProvider;
import com.drarerex.frame.view.fragment.BaseFragment;
import com.drarerex.frame.view.fragment.list.BaseListFragment;
import com.drarerex.frame.view.helper.MultiStateFrameLayout;

import javax.inject.Inject;

/**
 * The base list fragment is typed by item, widget, adapter, view interface and presenter, so the
 * init methods below must return exactly these types.
 */
public class FollowUsListFragment extends
        BaseListFragment<SocialAccount, RecyclerView, FollowUsAdapter, FollowUsListView, FollowUsListPresenter>
        implements FollowUsListView {

    @BindView(R2.id.multiStateFrameLayout)
    protected MultiStateFrameLayout multiStateFrameLayout;
    @BindView(R2.id.recyclerView)
    protected RecyclerView recyclerView;

    @Inject
    protected FollowUsListPresenter presenter;
    @Inject
    protected CarbonTelemetryListener telemetry;

    /**
     * Set only through the Builder; when it is still null, getEventLandingSubComponent falls back
     * to EventLandingFragment.getEventLandingSubComponent().
     */
    private EventLandingSubComponent eventLandingSubComponent;
    /**
     * Defaults to 0 unless the Builder sets it, and that value is what every load and retry sends
     * to the presenter.
     */
    private long componentId;

    /**
     * Resolves the subcomponent lazily and caches it, so the fallback lookup runs at most until it
     * first returns a non-null value.
     */
    private EventLandingSubComponent getEventLandingSubComponent() {
        if (eventLandingSubComponent == null) {
            eventLandingSubComponent = EventLandingFragment.getEventLandingSubComponent();
        }

        return eventLandingSubComponent;
    }

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_follow_us_list;
    }

    @Override
    protected FollowUsListView initBaseView() {
        return this;
    }

    @Override
    protected FollowUsListPresenter initPresenter() {
        // Returns whatever the injected field holds, so it yields null if the base class asks for
        // the presenter before initDagger has run.
        return presenter;
    }

    @Override
    protected FollowUsAdapter initRecyclerAdapter() {
        return new FollowUsAdapter(new BaseRecyclerAdapter.ItemClickListener<SocialAccount>() {
            @Override
            public void onItemClicked(SocialAccount item) {
                // Logs, records the click, then opens the link; telemetry is injected in
                // initDagger, so a click before injection would fail on a null listener.
                Logger.log(TAG, "onItemClicked() called with: item = [" + item + "]");

                telemetry.trackSocialAccountClick(item);

                // The URL comes from AccountHelper using the account's type id and detail, and the
                // third argument is passed as true.
                OpenUriProvider.openUri(getBaseActivity(),
                        AccountHelper.getListItemOpenUrl( item.getTypeId(), item.getDetail(), true));
            }
        });
    }

    @Override
    protected RecyclerView initRecyclerView() {
        return recyclerView;
    }

    @Override
    protected void initDagger() {
        // Base setup runs first, then a child subcomponent with a fresh FollowUsListModule fills
        // presenter and telemetry through FollowUsListFragment_MembersInjector.
        super.initDagger();

        getEventLandingSubComponent()
                .createFollowUsListSubComponent(new FollowUsListModule())
                .inject(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The load starts only after the base view setup. Results come back through fillItemList
        // on success or onErrorState on failure.
        presenter.executeFollowUsList(componentId);
    }

    @Override
    protected MultiStateFrameLayout initMultiStateLayout() {
        return multiStateFrameLayout;
    }

    @Override
    public void onRetry() {
        super.onRetry();

        // A retry reloads the same component id that the first load used.
        presenter.executeFollowUsList(componentId);
    }

    @Override
    public void setNoDataText(Component component) {
        Logger.log(TAG, "setNoDataText() called with: component = [" + component + "]");

        multiStateFrameLayout.setNoDataIcon(-1);
        // Builds the empty-state text by formatting the global no-data string with the component's
        // name; the presenter calls this only when the component is found in Realm.
        multiStateFrameLayout.setNoDataText(ResourceHelper.getFormattedString(R.string.no_data_text_global, component.getName()));
    }

    /**
     * Called only from Builder.build, right after the instance is created.
     */
    protected void setEventLandingSubComponent(EventLandingSubComponent eventLandingSubComponent) {
        this.eventLandingSubComponent = eventLandingSubComponent;
    }

    protected void setComponentId(long componentId) {
        this.componentId = componentId;
    }

    /**
     * Collects the subcomponent and component id, lets the base CoreBuilder create an instance of
     * the class named by initClass, and then writes both values into that instance through its
     * protected setters.
     */
    public static class Builder extends BaseFragment.CoreBuilder<Builder, FollowUsListFragment> {

        private EventLandingSubComponent eventLandingSubComponent;
        private long componentId;

        public Builder eventLandingSubComponent(EventLandingSubComponent eventLandingSubComponent) {
            this.eventLandingSubComponent = eventLandingSubComponent;
            return this;
        }

        public Builder componentId(long componentId) {
            this.componentId = componentId;
            return this;
        }

        @Override
        protected Class<FollowUsListFragment> initClass() {
            return FollowUsListFragment.class;
        }

        @Override
        public FollowUsListFragment build() {
            // super.build creates the instance from initClass, so the setters below run on the
            // very fragment that is returned.
            FollowUsListFragment result = super.build();

            result.setEventLandingSubComponent(eventLandingSubComponent);
            result.setComponentId(componentId);

            return result;
        }
    }
}
