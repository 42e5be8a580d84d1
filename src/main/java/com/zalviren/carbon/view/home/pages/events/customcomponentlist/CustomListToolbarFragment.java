/*
 * Shows an item-list component with a search box, a favourites check box and a strip of track
 * chips, all narrowing one adapter. The Builder passes the event, component and timezone through
 * setArguments, and willSaveVariables keeps them across recreation. onViewCreated wires the views
 * and asks the presenter for the component, and the view methods setupComponent, setTrackList,
 * fillItemList and updateListItem take the results. trackList is shared by the popup's list
 * holder, the chips and FilterHelper. Every change to the search text, tracks, favourites or items
 * ends in applyFilter.
 */
package com.zalviren.carbon.view.home.pages.events.customcomponentlist;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.Track;
import com.zalviren.carbon.provider.helper.FilterHelper;
import com.zalviren.carbon.provider.helper.ListItemHelper;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.provider.widget.FilterPopupWindow;
import com.zalviren.carbon.view.home.pages.events.customcomponentlist.adapter.CustomListAdapter;
import com.zalviren.carbon.view.home.pages.events.customdetail.CustomDetailToolbarFragment;
import com.zalviren.carbon.view.home.pages.events.landing.EventLandingFragment;
import com.zalviren.carbon.view.home.pages.events.landing.LandingToolbarFragment;
import com.drarerex.frame.model.VariableHolder;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.manager.OpenUriProvider;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.view.fragment.BaseFragment;
import com.drarerex.frame.view.helper.MultiStateFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Collections;

import javax.inject.Inject;

/**
 * An item-list component: its items with a text search, a favourites switch and a strip of track
 * chips ("all tracks" first). A tap opens the item's detail or its link.
 */
public class CustomListToolbarFragment extends LandingToolbarFragment<CustomListToolbarView, CustomListToolbarPresenter> implements CustomListToolbarView {

    @Inject
    protected CustomListToolbarPresenter presenter;
    @Inject
    protected OpenUriProvider openUriProvider;
    @Inject
    protected CarbonTelemetryListener telemetry;

    private long eventId;
    private long componentId;
    private String timezone;
    private MultiStateFrameLayout multiStateFrameLayout;
    private EditText editSearch;
    private CheckBox checkFavorite;
    private LinearLayout layoutTracks;
    private FilterPopupWindow filterPopupWindow;
    /**
     * The one track list that the popup's list holder, the chips and FilterHelper all work on;
     * setTrackList refills it in place instead of replacing it, so the holder built on it sees the
     * same tracks.
     */
    private final ArrayList<Track> trackList = new ArrayList<>();
    /**
     * Built with the field, so it exists before any view. A tap records the item in telemetry and
     * then ListItemHelper opens it; when its callback yields an item, the detail screen is added
     * with this screen's timezone and event.
     */
    private final CustomListAdapter adapter = new CustomListAdapter(new BaseRecyclerAdapter.ItemClickListener<Item>() {
        @Override
        public void onItemClicked(Item item) {
            telemetry.trackItemClick(item);
            ListItemHelper.openItem(getContext(), openUriProvider, item, result -> openFragment(new CustomDetailToolbarFragment.Builder()
                    .item(result).timezone(timezone).eventId(eventId)));
        }
    });

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_custom_list_toolbar;
    }

    @Override
    protected CustomListToolbarPresenter initPresenter() {
        return presenter;
    }

    @Override
    protected CustomListToolbarView initBaseView() {
        return this;
    }

    @Override
    protected MultiStateFrameLayout initMultiStateLayout() {
        return multiStateFrameLayout;
    }

    @Override
    protected void initDagger() {
        super.initDagger();
        EventLandingFragment.getEventLandingSubComponent().inject(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The views are looked up before super.onViewCreated, so initMultiStateLayout returns the
        // layout instead of null once the base class runs.
        multiStateFrameLayout = view.findViewById(R.id.multiStateFrameLayout);
        editSearch = view.findViewById(R.id.edit_search_items);
        checkFavorite = view.findViewById(R.id.check_favorite);
        layoutTracks = view.findViewById(R.id.layout_track_chips);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_item_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                applyFilter();
            }
        });
        super.onViewCreated(view, savedInstanceState);

        presenter.executeComponent(eventId, componentId);
    }

    @Override
    public void setupComponent(Component component) {
        setToolbarTitle(component.getName());
        multiStateFrameLayout.setNoDataText(ResourceHelper.getFormattedString(R.string.no_data_text_global, component.getName()));
    }

    @Override
    public void setTrackList(ArrayList<Track> trackList, boolean isFavoriteSelected) {
        // Cleared and refilled rather than replaced, so every holder made from this field keeps
        // seeing the current tracks.
        this.trackList.clear();
        this.trackList.addAll(trackList);
        FilterPopupWindow.InnerFilterListHolder listHolder = new FilterPopupWindow.InnerFilterListHolder(this.trackList);
        filterPopupWindow = new FilterPopupWindow(getContext(), Collections.singletonList(listHolder));
        adapter.setTrackAvailable(FilterHelper.isFilterAvailable(trackList));
        adapter.setTrackList(trackList);
        FilterHelper.initSelectAllActivation(this.trackList, adapter);
        // Reads the select-all state that initSelectAllActivation has just set on the adapter, so
        // it must come after that call.
        filterPopupWindow.setSelectAllActive(listHolder, adapter.isSelectAllActive());
        for (Track track : trackList) {
            // The adapter's no-track switch follows the selection of the track marked as no-track;
            // when no such track exists, the switch is left unchanged.
            if (track.isNoTrack()) {
                adapter.setNoTrackActive(!track.isNotSelected());
            }
        }
        adapter.setFavoriteEnabled(isFavoriteSelected);
        filterPopupWindow.setFavoriteSelected(isFavoriteSelected);

        // The listener is detached while the box is set from the stored state, so setting it does
        // not run onFavoriteChanged and write the state back.
        checkFavorite.setOnCheckedChangeListener(null);
        checkFavorite.setChecked(isFavoriteSelected);
        checkFavorite.setOnCheckedChangeListener((button, isChecked) -> onFavoriteChanged(isChecked));
        fillTrackChips(listHolder);
    }

    private void fillTrackChips(FilterPopupWindow.InnerFilterListHolder listHolder) {
        // Chips are rebuilt from scratch each time because their checked states are fixed when
        // they are made; three tracks give four chips, with "all tracks" first.
        layoutTracks.removeAllViews();
        // Without available tracks the strip stays empty.
        if (!adapter.isTrackAvailable()) {
            return;
        }
        addChip(getString(R.string.item_list_all_tracks), listHolder.isSelectAllActive(), isChecked -> {
            FilterHelper.checkSelectAll(listHolder, trackList, adapter, filterPopupWindow);
            saveTrackSelection(listHolder);
        });
        for (Track track : trackList) {
            addChip(track.getName(), !track.isNotSelected(), isChecked -> {
                FilterHelper.onCheckStatusChanged(listHolder, track, 0, isChecked, adapter, trackList, filterPopupWindow);
                saveTrackSelection(listHolder);
            });
        }
    }

    private void addChip(String name, boolean isChecked, ChipListener chipListener) {
        CheckBox chip = new CheckBox(getContext());
        chip.setText(name);
        // The checked state is set before the listener is attached, so creating a chip never
        // triggers a filter change.
        chip.setChecked(isChecked);
        chip.setOnCheckedChangeListener((button, checked) -> chipListener.onChecked(checked));
        layoutTracks.addView(chip);
    }

    private void saveTrackSelection(FilterPopupWindow.InnerFilterListHolder listHolder) {
        // Every track's selection is saved, not only the changed one, because select-all can
        // change them all.
        for (Track track : trackList) {
            presenter.saveTrackSelection(componentId, track);
        }
        // Picking tracks turns favourites off, both in storage and on the box, with the box
        // listener detached so onFavoriteChanged does not run.
        FilterHelper.setFavoriteSelected(componentId, false);
        checkFavorite.setOnCheckedChangeListener(null);
        checkFavorite.setChecked(false);
        checkFavorite.setOnCheckedChangeListener((button, isChecked) -> onFavoriteChanged(isChecked));
        fillTrackChips(listHolder);
        applyFilter();
    }

    private void onFavoriteChanged(boolean isChecked) {
        // Turning favourites on hands the selection to FilterHelper's favourite mode. Turning it
        // off updates the select-all state of the popup's single list holder, which setTrackList
        // builds as a one-element list.
        if (isChecked) {
            FilterHelper.activateFavoriteSelection(adapter, filterPopupWindow);
        } else {
            FilterHelper.updateSelectAllStatus(filterPopupWindow.getInnerFilterListHolders().get(0), true, trackList, adapter, filterPopupWindow);
        }
        filterPopupWindow.setFavoriteSelected(isChecked);
        // The choice is stored per component, and then the chips and items follow it.
        FilterHelper.setFavoriteSelected(componentId, isChecked);
        fillTrackChips(filterPopupWindow.getInnerFilterListHolders().get(0));
        applyFilter();
    }

    private void applyFilter() {
        // The adapter filters with the search text, and the rows it keeps decide between the
        // content and no-data states, so a search that matches nothing shows the no-data text set
        // in setupComponent.
        adapter.filter(editSearch.getText().toString());
        if (ListUtils.isNotEmptyCollection(adapter.getItemList())) {
            onContentState();
        } else {
            onNoDataState();
        }
    }

    @Override
    public void fillItemList(ArrayList<Item> itemList) {
        // New items are filtered at once, so the current search, track and favourite settings
        // apply to them.
        adapter.swapItems(itemList);
        applyFilter();
    }

    @Override
    public void updateListItem(Item item) {
        // The item is looked up in the unfiltered list with equals, so it is replaced even when
        // the filter hides it; an item that is not found is ignored.
        final int position = adapter.getWholeItemList().indexOf(item);
        if (position >= 0) {
            adapter.getWholeItemList().set(position, item);
            applyFilter();
        }
    }

    private void openFragment(BaseFragment.CoreBuilder<?, ?> builder) {
        // The new screen gets this screen's parent container id and is added into that same
        // container.
        addFragment(getParentBaseContainerId(), (BaseFragment) builder.parentBaseContainerId(getParentBaseContainerId()).build());
    }

    /**
     * Called by Builder.build; willSaveVariables then keeps these values.
     */
    protected void setArguments(long eventId, long componentId, String timezone) {
        this.eventId = eventId;
        this.componentId = componentId;
        this.timezone = timezone;
    }

    private interface ChipListener {
        void onChecked(boolean isChecked);
    }

    /** What the builder set comes back when the system recreates this screen. */
    @Override
    protected List<VariableHolder> willSaveVariables() {
        List<VariableHolder> result = super.willSaveVariables();
        // Each holder pairs the current value with a setter that restores it after recreation.
        result.add(new VariableHolder(eventId, value -> eventId = (long) value));
        result.add(new VariableHolder(componentId, value -> componentId = (long) value));
        result.add(new VariableHolder(timezone, value -> timezone = (String) value));
        return result;
    }

    public static class Builder extends BaseFragment.CoreBuilder<Builder, CustomListToolbarFragment> {

        private long eventId;
        private long componentId;
        private String timezone;

        public Builder eventId(long eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder componentId(long componentId) {
            this.componentId = componentId;
            return this;
        }

        public Builder timezone(String timezone) {
            this.timezone = timezone;
            return this;
        }

        @Override
        protected Class<CustomListToolbarFragment> initClass() {
            return CustomListToolbarFragment.class;
        }

        @Override
        public CustomListToolbarFragment build() {
            // The base build creates the fragment, and the ids and timezone are set on it right
            // after.
            final CustomListToolbarFragment result = super.build();
            result.setArguments(eventId, componentId, timezone);
            return result;
        }
    }
}
