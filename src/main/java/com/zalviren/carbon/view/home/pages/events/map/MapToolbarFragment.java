/*
 * Builds a static list of headers and location rows from the local Realm store when the view is
 * created; no presenter takes part. For a maps component, each map in ascending orderValue becomes
 * a bold header, followed by the regions whose mapList contains that map. For any other component,
 * each of its regions goes through MapHelper.fetchMapDetail and is grouped under the map that the
 * callback reports. Every header shown is reported to telemetry. Tapping a location row pushes a
 * MapListToolbarFragment for that region into the parent container.
 */
package com.zalviren.carbon.view.home.pages.events.map;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Map;
import com.zalviren.carbon.model.entity.Region;
import com.zalviren.carbon.provider.helper.MapHelper;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.view.home.pages.events.landing.EventLandingFragment;
import com.zalviren.carbon.view.home.pages.events.landing.LandingToolbarFragment;
import com.zalviren.carbon.view.home.pages.events.map.map_list.MapListToolbarFragment;
import com.drarerex.frame.model.VariableHolder;
import com.drarerex.frame.view.fragment.BaseFragment;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.inject.Inject;

/**
 * A maps component (type 10) or a locations component (type 11), as getMaps and getRegions stored
 * them: each map with the locations on it (a location under the map MapHelper opens it on); a
 * location opens its sessions and items.
 */
public class MapToolbarFragment extends LandingToolbarFragment<BaseToolbarFragmentView, Object> implements BaseToolbarFragmentView {

    @Inject
    protected CarbonTelemetryListener telemetry;

    /**
     * Set by the Builder or restored by willSaveVariables; componentId selects the Component that
     * is read from Realm.
     */
    private long eventId;
    private long componentId;
    private LinearLayout layoutLinked;

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_map_list_toolbar;
    }

    @Override
    protected Object initPresenter() {
        return null;
    }

    @Override
    protected BaseToolbarFragmentView initBaseView() {
        return this;
    }

    @Override
    protected void initDagger() {
        super.initDagger();
        EventLandingFragment.getEventLandingSubComponent().inject(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // addRow appends every header and row to this layout.
        layoutLinked = view.findViewById(R.id.layout_linked);
        super.onViewCreated(view, savedInstanceState);
        // try-with-resources closes the Realm instance at the end of the block. The maps and
        // regions are taken out with copyFromRealm, which returns unmanaged copies that stay
        // readable after the instance is closed.
        try (Realm realm = Realm.getDefaultInstance()) {
            final Component component = RealmInteractorImpl.getAndCopyFromRealmById(realm, Component.class, componentId);
            if (component != null) {
                setToolbarTitle(component.getName());
            }
            // A LinkedHashMap keeps the groups in the order they were first added, and that is the
            // order the headers are drawn in. maps holds the Map objects for those headers, keyed
            // by id.
            final LinkedHashMap<Long, List<Region>> regionsByMap = new LinkedHashMap<>();
            final HashMap<Long, Map> maps = new HashMap<>();
            // A null component, or any type other than 10, takes the location branch.
            if (component != null && component.getTypeId() == 10) {
                for (Map map : realm.copyFromRealm(realm.where(Map.class).equalTo("componentId", componentId).sort("orderValue", Sort.ASCENDING).findAll())) {
                    maps.put(map.getId(), map);
                    // Each map gets its group even when no region lies on it, so such a map still
                    // gets a header with no rows under it.
                    regionsByMap.put(map.getId(), realm.copyFromRealm(realm.where(Region.class).equalTo("mapList.id", map.getId()).findAll()));
                }
            } else {
                for (Region region : realm.copyFromRealm(realm.where(Region.class).equalTo("componentId", componentId).findAll())) {
                    // Regions are grouped by whatever the callback reports. The rows below are
                    // drawn only from what regionsByMap holds once this loop has finished.
                    MapHelper.fetchMapDetail(realm, eventId, region, new MapHelper.MapHelperCallback() {
                        @Override
                        public void openMapDetail(long mapComponentId, Region region, Map map, long eventId, String eventTimezone) {
                            maps.put(map.getId(), map);
                            addRegion(regionsByMap, map.getId(), region);
                        }

                        @Override
                        public void onError() {
                            // A region whose map can't be resolved goes under -1. Unless a map has
                            // that id, maps.get finds nothing, and the region is listed with no
                            // header.
                            addRegion(regionsByMap, -1L, region);
                        }
                    });
                }
            }
            for (java.util.Map.Entry<Long, List<Region>> entry : regionsByMap.entrySet()) {
                final Map map = maps.get(entry.getKey());
                if (map != null) {
                    // Each header is bold and is reported to telemetry every time this view is
                    // built.
                    addRow(map.getName()).setTypeface(Typeface.DEFAULT_BOLD);
                    telemetry.trackMapView(map);
                }
                for (Region region : entry.getValue()) {
                    // Each row captures its own region, so a tap opens that region, with the same
                    // eventId, in the parent base container.
                    addRow(region.getName()).setOnClickListener(v -> addFragment(getParentBaseContainerId(), new MapListToolbarFragment.Builder()
                            .eventId(eventId).regionId(region.getId()).parentBaseContainerId(getParentBaseContainerId()).build()));
                }
            }
        }
    }

    /**
     * Appends the region to the list for mapId and creates that list with the first region for the
     * map, so the group keeps its first-seen position.
     */
    private static void addRegion(LinkedHashMap<Long, List<Region>> regionsByMap, long mapId, Region region) {
        List<Region> regions = regionsByMap.get(mapId);
        if (regions == null) {
            regions = new ArrayList<>();
            regionsByMap.put(mapId, regions);
        }
        regions.add(region);
    }

    private TextView addRow(String text) {
        final TextView textView = new TextView(getContext());
        textView.setText(text);
        // Padding is in pixels: 8 above and 8 below each row.
        textView.setPadding(0, 8, 0, 8);
        layoutLinked.addView(textView);
        return textView;
    }

    protected void setIds(long eventId, long componentId) {
        this.eventId = eventId;
        this.componentId = componentId;
    }

    /** What the builder set comes back when the system recreates this screen. */
    @Override
    protected List<VariableHolder> willSaveVariables() {
        List<VariableHolder> result = super.willSaveVariables();
        // Both ids are restored as long values through the casting setters.
        result.add(new VariableHolder(eventId, value -> eventId = (long) value));
        result.add(new VariableHolder(componentId, value -> componentId = (long) value));
        return result;
    }

    public static class Builder extends BaseFragment.CoreBuilder<Builder, MapToolbarFragment> {

        private long eventId;
        private long componentId;

        public Builder eventId(long eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder componentId(long componentId) {
            this.componentId = componentId;
            return this;
        }

        @Override
        protected Class<MapToolbarFragment> initClass() {
            return MapToolbarFragment.class;
        }

        @Override
        public MapToolbarFragment build() {
            final MapToolbarFragment result = super.build();
            // The ids are set on the fragment the base builder creates; without eventId and
            // componentId they stay 0.
            result.setIds(eventId, componentId);
            return result;
        }
    }
}
