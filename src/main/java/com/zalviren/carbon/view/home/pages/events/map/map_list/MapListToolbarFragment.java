/*
 * Shows a location's sessions and items as plain text rows. The Builder passes the event id and
 * region id, and willSaveVariables keeps them across recreation. onViewCreated asks the injected
 * presenter to run executeRegion with them. The presenter answers through fillSessionList and
 * fillItemList, and each of these appends one row per entry to layoutLinked; the rows can't be
 * tapped.
 */
package com.zalviren.carbon.view.home.pages.events.map.map_list;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.view.home.pages.events.landing.EventLandingFragment;
import com.zalviren.carbon.view.home.pages.events.landing.LandingToolbarFragment;
import com.drarerex.frame.model.VariableHolder;
import com.drarerex.frame.view.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A map region's sessions, then its items.
 */
public class MapListToolbarFragment extends LandingToolbarFragment<MapListToolbarView, MapListToolbarPresenter> implements MapListToolbarView {

    @Inject
    protected MapListToolbarPresenter presenter;

    /**
     * 0 until the Builder sets it or a restore brings it back.
     */
    private long eventId;
    private long regionId;
    private LinearLayout layoutLinked;

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_map_list_toolbar;
    }

    @Override
    protected MapListToolbarPresenter initPresenter() {
        return presenter;
    }

    @Override
    protected MapListToolbarView initBaseView() {
        return this;
    }

    @Override
    protected void initDagger() {
        super.initDagger();
        EventLandingFragment.getEventLandingSubComponent().inject(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The layout must be found before executeRegion runs, since the fill methods append to it.
        layoutLinked = view.findViewById(R.id.layout_linked);
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, a restore included, after the base setup.
        presenter.executeRegion(eventId, regionId);
    }

    @Override
    public void fillSessionList(ArrayList<Session> sessionList) {
        // Each call appends to the rows already there; an empty list adds nothing.
        for (Session session : sessionList) {
            addRow(session.getName());
        }
    }

    @Override
    public void fillItemList(ArrayList<Item> itemList) {
        for (Item item : itemList) {
            addRow(item.getName());
        }
    }

    private void addRow(String text) {
        final TextView textView = new TextView(getContext());
        textView.setText(text);
        // 8 pixels of padding above and below, the same as the rows in MapToolbarFragment.
        textView.setPadding(0, 8, 0, 8);
        layoutLinked.addView(textView);
    }

    protected void setIds(long eventId, long regionId) {
        this.eventId = eventId;
        this.regionId = regionId;
    }

    /** What the builder set comes back when the system recreates this screen. */
    @Override
    protected List<VariableHolder> willSaveVariables() {
        List<VariableHolder> result = super.willSaveVariables();
        result.add(new VariableHolder(eventId, value -> eventId = (long) value));
        result.add(new VariableHolder(regionId, value -> regionId = (long) value));
        return result;
    }

    public static class Builder extends BaseFragment.CoreBuilder<Builder, MapListToolbarFragment> {

        private long eventId;
        private long regionId;

        public Builder eventId(long eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder regionId(long regionId) {
            this.regionId = regionId;
            return this;
        }

        @Override
        protected Class<MapListToolbarFragment> initClass() {
            return MapListToolbarFragment.class;
        }

        @Override
        public MapListToolbarFragment build() {
            final MapListToolbarFragment result = super.build();
            // eventId and regionId stay 0 if the Builder wasn't given them.
            result.setIds(eventId, regionId);
            return result;
        }
    }
}
