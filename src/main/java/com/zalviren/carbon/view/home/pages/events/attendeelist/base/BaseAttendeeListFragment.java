/*
 * Base fragment for paginated attendee-like lists. Its Builder copies the list, the timezone and
 * the two click listeners into the new fragment after the base build. The list and timezone are
 * kept through recreation by willSaveVariables, and both views are found by fixed ids in the
 * fragment's view.
 */
package com.zalviren.carbon.view.home.pages.events.attendeelist.base;

import androidx.recyclerview.widget.RecyclerView;

import com.zalviren.carbon.R;
import com.drarerex.frame.model.VariableHolder;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.view.fragment.BaseFragment;
import com.drarerex.frame.view.fragment.list.paginated.BasePaginatedListFragment;
import com.drarerex.frame.view.helper.MultiStateFrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of attendee-like rows handed in by the builder (attendee list and timezone), with the
 * row and add-button click listeners.
 */
public abstract class BaseAttendeeListFragment<T, A extends BaseRecyclerAdapter<T, ?>, V extends BaseAttendeeListView<T>, P>
        extends BasePaginatedListFragment<T, RecyclerView, A, V, P> implements BaseAttendeeListView<T> {

    protected List<T> attendeeList;
    protected String timezone;
    protected BaseRecyclerAdapter.ItemClickListener<T> itemClickListener;
    protected BaseRecyclerAdapter.ItemClickListener<T> addClickListener;

    @Override
    protected RecyclerView initRecyclerView() {
        // getView returns a view only once the fragment's view exists, so this must run after view
        // creation.
        return getView().findViewById(R.id.recyclerView);
    }

    @Override
    protected MultiStateFrameLayout initMultiStateLayout() {
        return getView().findViewById(R.id.multiStateFrameLayout);
    }

    @Override
    public List<T> getLastList() {
        // A fresh empty list is returned when none was set, so callers never get null.
        return attendeeList == null ? new ArrayList<>() : attendeeList;
    }

    /** What the builder set comes back when the system recreates this screen. */
    @Override
    @SuppressWarnings("unchecked")
    protected List<VariableHolder> willSaveVariables() {
        List<VariableHolder> result = super.willSaveVariables();
        // Each holder pairs the current value with a setter that writes the restored value back
        // into the field; the cast is unchecked because the element type is erased.
        result.add(new VariableHolder(attendeeList, value -> attendeeList = (List<T>) value));
        result.add(new VariableHolder(timezone, value -> timezone = (String) value));
        return result;
    }

    /**
     * B is the concrete builder type, so the setters can return it for chaining in subclass
     * builders; F is the fragment that gets built.
     */
    public abstract static class Builder<T, B extends Builder, F extends BaseAttendeeListFragment> extends BaseFragment.CoreBuilder<B, F> {
        private List<T> attendeeList;
        private String timezone;
        private BaseRecyclerAdapter.ItemClickListener<T> itemClickListener;
        private BaseRecyclerAdapter.ItemClickListener<T> addClickListener;

        @SuppressWarnings("unchecked")
        public B attendeeList(List<T> attendeeList) {
            this.attendeeList = attendeeList;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B timezone(String timezone) {
            this.timezone = timezone;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B itemClickListener(BaseRecyclerAdapter.ItemClickListener<T> itemClickListener) {
            this.itemClickListener = itemClickListener;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B addClickListener(BaseRecyclerAdapter.ItemClickListener<T> addClickListener) {
            this.addClickListener = addClickListener;
            return (B) this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public F build() {
            // The base build creates the fragment, and the fields are then assigned directly on
            // that instance.
            F fragment = super.build();
            fragment.attendeeList = attendeeList;
            fragment.timezone = timezone;
            fragment.itemClickListener = itemClickListener;
            fragment.addClickListener = addClickListener;
            return fragment;
        }
    }
}
