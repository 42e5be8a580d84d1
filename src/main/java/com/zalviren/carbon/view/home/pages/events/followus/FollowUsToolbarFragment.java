/*
 * Toolbar screen that hosts the follow-us list for one component. A Builder supplies the
 * subcomponent and the component id. When the view is created, the title is set from the
 * component's name in Realm, and then a FollowUsListFragment built with the same subcomponent and
 * id replaces the list container. willSaveVariables registers componentId together with a setter
 * that restores it. The navigation icon triggers a back press.
 */
package com.zalviren.carbon.view.home.pages.events.followus;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalviren.carbon.R;
import com.zalviren.carbon.dagger.controller.home.events.landing.EventLandingSubComponent;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.view.home.pages.events.landing.EventLandingFragment;
import com.drarerex.frame.model.VariableHolder;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.widget.OnAsyncSetter;
import com.drarerex.frame.view.fragment.BaseFragment;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenter;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView;
import com.drarerex.frame.view.fragment.toolbar.SimpleToolbarFragment;

import io.realm.Realm;

import java.util.List;

public class FollowUsToolbarFragment extends SimpleToolbarFragment<BaseToolbarFragmentView, BaseToolbarFragmentPresenter<BaseToolbarFragmentView>> {

    /**
     * May stay null; it is passed on to the child fragment as it is, and each fragment then falls
     * back on its own lookup.
     */
    private EventLandingSubComponent eventLandingSubComponent;
    /**
     * Defaults to 0 unless the Builder sets it or the setter registered in willSaveVariables
     * restores it.
     */
    private long componentId;

    private EventLandingSubComponent getEventLandingSubComponent() {
        if (eventLandingSubComponent == null) {
            eventLandingSubComponent = EventLandingFragment.getEventLandingSubComponent();
        }

        return eventLandingSubComponent;
    }

    @Override
    protected String initToolbarTitle() {
        return ResourceHelper.getString(R.string.follow_us_title);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title is set before the child list fragment is created.
        setUpTitle();

        openFollowUsListFragment();
    }

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_follow_us_toolbar;
    }

    @Override
    protected int initNavigationIconRes() {
        return R.drawable.ic_arrow_back;
    }

    @Override
    protected void initDagger() {
        super.initDagger();

        // Injects this fragment straight from the event-landing subcomponent, with no child
        // subcomponent.
        getEventLandingSubComponent().inject(this);
    }

    @Override
    public void onNavigationClick() {
        super.onNavigationClick();

        // After the base navigation handling, this performs the activity back press.
        activityBackPress();
    }

    @Override
    protected List<VariableHolder> willSaveVariables() {
        final List<VariableHolder> result = super.willSaveVariables();

        // Pairs the current componentId with a setter; only onObjectResult writes the field, and
        // its (long) cast needs a Long, so any other type throws ClassCastException.
        result.add(new VariableHolder(componentId, new OnAsyncSetter<Object>() {
            @Override
            public void onIntegerResult(int result) {
                // The integer and void callbacks only delegate to the interface defaults and never
                // touch componentId.
                OnAsyncSetter.super.onIntegerResult(result);
            }

            @Override
            public void onVoid() {
                OnAsyncSetter.super.onVoid();
            }

            @Override
            public void onObjectResult(Object result) {
                componentId = (long) result;
            }
        }));

        return result;
    }

    @Override
    public int initBackStackCountLimitOnBackPress() {
        return 1;
    }

    private void openFollowUsListFragment() {
        // Passes the field itself rather than the getter, so a null subcomponent reaches the
        // child, which then resolves its own.
        replaceFragment(R.id.frame_follow_us_list, new FollowUsListFragment.Builder()
                .eventLandingSubComponent(eventLandingSubComponent)
                .componentId(componentId)
                .build());
    }

    private void setUpTitle() {
        // The Realm is opened just for this lookup and closed when the try block ends; only the
        // component's name is used afterwards.
        try(Realm realm = Realm.getDefaultInstance()) {
            final Component component = RealmInteractorImpl.getAndCopyFromRealmById(realm, Component.class, componentId);
            // When no component matches the id, the title stays as it was already set.
            if (component != null) {
                setToolbarTitle(component.getName());
            }
        }
    }

    protected void setEventLandingSubComponent(EventLandingSubComponent eventLandingSubComponent) {
        this.eventLandingSubComponent = eventLandingSubComponent;
    }

    protected void setComponentId(long componentId) {
        this.componentId = componentId;
    }

    /**
     * Collects the subcomponent and component id and writes them through the protected setters
     * onto the instance that CoreBuilder creates from initClass.
     */
    public static class Builder extends BaseFragment.CoreBuilder<Builder, FollowUsToolbarFragment> {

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
        protected Class<FollowUsToolbarFragment> initClass() {
            return FollowUsToolbarFragment.class;
        }

        @Override
        public FollowUsToolbarFragment build() {
            // The setters below run on the very instance that is returned.
            FollowUsToolbarFragment result = super.build();

            result.setEventLandingSubComponent(eventLandingSubComponent);
            result.setComponentId(componentId);

            return result;
        }
    }

}
