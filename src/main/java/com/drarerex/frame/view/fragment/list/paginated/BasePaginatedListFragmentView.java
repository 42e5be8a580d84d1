/*
 * List view contract extended with the whole shown list, a total item count and scrolling to top.
 */
package com.drarerex.frame.view.fragment.list.paginated;

import com.drarerex.frame.view.fragment.list.BaseListFragmentView;

import java.util.ArrayList;

public interface BasePaginatedListFragmentView<T> extends BaseListFragmentView<T> {

    ArrayList<T> getWholeItemList();

    void setTotalItemCount(long totalItemCount);

    void scrollTop();
}
