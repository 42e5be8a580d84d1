package com.drarerex.frame.provider.adapter;

import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder;

import java.util.ArrayList;

/**
 * An adapter that shows the items of wholeList that pass filterCondition for the filter text.
 */
public abstract class BaseFilterRecyclerAdapter<T, VH extends BaseRecyclerViewHolder> extends BaseRecyclerAdapter<T, VH> {

    protected ArrayList<T> wholeList = new ArrayList<>();

    private String filterText = "";

    public BaseFilterRecyclerAdapter() {
    }

    public BaseFilterRecyclerAdapter(ItemClickListener<T> itemClickListener) {
        super(itemClickListener);
    }

    protected abstract boolean filterCondition(T item, String filterText);

    /** Sees the filtered list before it is shown. */
    protected void checkFilteredList(ArrayList<T> filteredList) {
    }

    public ArrayList<T> getWholeItemList() {
        return wholeList;
    }

    @Override
    public void swapItems(ArrayList<T> items) {
        wholeList = new ArrayList<>(items);
        filter(filterText);
    }

    @Override
    public void addItems(ArrayList<T> items) {
        wholeList.addAll(items);
        filter(filterText);
    }

    /** Replaces the item equal to this one in the whole list too; false when there is none. */
    @Override
    public boolean updateItem(T item) {
        final int position = wholeList.indexOf(item);
        if (position < 0) {
            return false;
        }
        wholeList.set(position, item);
        filter(filterText);
        return true;
    }

    @Override
    public boolean removeItem(T item) {
        if (!wholeList.remove(item)) {
            return false;
        }
        filter(filterText);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        if (position >= 0 && position < itemList.size()) {
            removeItem(itemList.get(position));
        }
    }

    /** Shows the items that pass the filter; an empty text is checked by filterCondition too. */
    public void filter(String filterText) {
        this.filterText = filterText != null ? filterText : "";
        final ArrayList<T> filteredList = new ArrayList<>();
        for (T item : wholeList) {
            if (filterCondition(item, this.filterText)) {
                filteredList.add(item);
            }
        }
        checkFilteredList(filteredList);
        itemList.clear();
        itemList.addAll(filteredList);
        notifyDataSetChanged();
    }

}
