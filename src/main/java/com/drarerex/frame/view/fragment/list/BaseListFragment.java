/*
 * Sets up the RecyclerView, its adapter and the endless scroll listener before calling
 * super.onViewCreated, so they exist before the base fragment's own setup. Every add, fill, insert
 * or update changes the adapter and then, unless isActive is false, picks the no-data or content
 * state from the adapter's item count. The endless listener asks a BaseListFragmentPresenter for
 * the next page until that presenter reports no more data, and fillItemList resets the listener
 * for a new list.
 */
package com.drarerex.frame.view.fragment.list;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.helper.EndlessScrollListener;
import com.drarerex.frame.view.fragment.BaseFragment;

import java.util.ArrayList;

/**
 * A fragment that shows its items in initRecyclerView through initRecyclerAdapter. Scrolling to
 * the end asks the presenter for more until it has no more; an empty list shows the no-data state.
 */
public abstract class BaseListFragment<T, RV extends RecyclerView, A extends BaseRecyclerAdapter<T, ?>, V extends BaseListFragmentView<T>, P>
        extends BaseFragment<V, P> implements BaseListFragmentView<T> {

    /**
     * Null until onViewCreated; of the list methods, only getItemCount checks for that.
     */
    protected A listadapter;

    private RV recyclerViewList;

    /**
     * One listener per fragment, kept across view recreation and reset by fillItemList.
     */
    protected final EndlessScrollListener simpleEndlessScrollListener = new EndlessScrollListener() {
        @Override
        public void onLoadMore() {
            // A null presenter or one without paging fails this check, so scrolling to the end
            // then does nothing.
            if (getPresenter() instanceof BaseListFragmentPresenter) {
                final BaseListFragmentPresenter presenter = (BaseListFragmentPresenter) getPresenter();
                if (!presenter.isMoreDataFinished()) {
                    presenter.loadMore();
                }
            }
        }
    };

    protected abstract A initRecyclerAdapter();

    protected abstract RV initRecyclerView();

    /** Null turns endless scrolling off. */
    @Nullable
    protected EndlessScrollListener initEndlessScrollListener() {
        return simpleEndlessScrollListener;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        recyclerViewList = initRecyclerView();
        listadapter = initRecyclerAdapter();
        // A layout manager set in XML is kept; otherwise a vertical LinearLayoutManager is used.
        if (recyclerViewList.getLayoutManager() == null) {
            recyclerViewList.setLayoutManager(new LinearLayoutManager(getContext()));
        }
        recyclerViewList.setAdapter(listadapter);
        final EndlessScrollListener endlessScrollListener = initEndlessScrollListener();
        // When initEndlessScrollListener returns null, no scroll listener is added and paging by
        // scroll is off.
        if (endlessScrollListener != null) {
            recyclerViewList.addOnScrollListener(endlessScrollListener);
        }
        // Called last, so the list is ready before the base class's setup runs.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        if (listadapter != null) {
            // Unbinds the adapter before the base class tears the view down.
            listadapter.unbindAdapter();
        }
        super.onDestroyView();
    }

    protected void scrollToTop() {
        recyclerViewList.scrollToPosition(0);
    }

    private void showListState() {
        // Example: fillItemList with an empty list leaves 0 items and shows no data; with 3 items
        // the content shows.
        if (listadapter.getItemCount() == 0) {
            onNoDataState();
        } else {
            onContentState();
        }
    }

    @Override
    public void addItemList(ArrayList<T> items) {
        addItemList(items, true);
    }

    /** With isActive false the items are only held, without a state change. */
    public void addItemList(ArrayList<T> items, boolean isActive) {
        listadapter.addItems(items);
        if (isActive) {
            showListState();
        }
    }

    @Override
    public void fillItemList(ArrayList<T> items) {
        fillItemList(items, true);
    }

    public void fillItemList(ArrayList<T> items, boolean isActive) {
        // Resets the endless listener before swapping, so paging counts from the new list.
        simpleEndlessScrollListener.reset();
        listadapter.swapItems(items);
        if (isActive) {
            showListState();
        }
    }

    public void addItemListToStart(ArrayList<T> items) {
        addItemListToStart(items, true);
    }

    public void addItemListToStart(ArrayList<T> items, boolean isActive) {
        listadapter.addItemsToStart(items);
        if (isActive) {
            showListState();
        }
    }

    public void addItemList(int position, ArrayList<T> items) {
        addItemList(position, items, true);
    }

    public void addItemList(int position, ArrayList<T> items, boolean isActive) {
        listadapter.addItems(position, items);
        if (isActive) {
            showListState();
        }
    }

    @SuppressWarnings("unchecked")
    public boolean insertItem(int position, Object item) {
        // Unlike the other changes, an insert always updates the state. The cast to T is
        // unchecked, so an item of the wrong type is not rejected here.
        final boolean inserted = listadapter.insertItem(position, (T) item);
        showListState();
        return inserted;
    }

    public boolean updateItem(Object item) {
        return updateItem(item, true);
    }

    @SuppressWarnings("unchecked")
    public boolean updateItem(Object item, boolean isActive) {
        // The cast is unchecked, as in insertItem; the adapter's result tells whether a matching
        // item was updated.
        final boolean updated = listadapter.updateItem((T) item);
        if (isActive) {
            showListState();
        }
        return updated;
    }

    public int getItemCount() {
        // Returns 0 before onViewCreated has created the adapter.
        return listadapter != null ? listadapter.getItemCount() : 0;
    }

    public void notifyAdapter() {
        // Redraws every row without changing the shown state.
        listadapter.notifyDataSetChanged();
    }
}
