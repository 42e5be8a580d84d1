/*
 * Calls the presenter can make on the list screen: item-list filling and insertion, view states,
 * snackbars, toasts and dialogs, plus the component-based empty text. FollowUsListFragment is not
 * abstract and implements only setNoDataText, so every other method here must come from its base
 * classes. On a successful load the presenter calls fillItemList, on failure it calls
 * onErrorState(), and when the component is found it calls setNoDataText.
 */
package com.zalviren.carbon.view.home.pages.events.followus;

import androidx.annotation.StringRes;

import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.SocialAccount;
import com.drarerex.frame.provider.widget.OnAsyncSetter;
import com.drarerex.frame.view.activity.BaseActivity;
import com.drarerex.frame.view.fragment.BaseFragment;
import com.drarerex.frame.view.fragment.list.BaseListFragmentView;

import java.util.ArrayList;

public interface FollowUsListView extends BaseListFragmentView<SocialAccount> {

    @Override
    void onContentState();

    @Override
    void onLoadState();

    @Override
    void onLoadMoreState();

    @Override
    void activityBackPress();

    @Override
    void onNoDataState();

    @Override
    void showSnackbarError(String errorText);

    @Override
    void showInfoDialog(@StringRes int titleRes, @StringRes int messageRes, OnAsyncSetter<Integer> callback);

    @Override
    void addItemList(ArrayList<SocialAccount> items);

    /**
     * The presenter calls this with every loaded list, both for the first load and for each
     * delayed reload after a Realm change.
     */
    @Override
    void fillItemList(ArrayList<SocialAccount> items);

    void addItemList(ArrayList<SocialAccount> items, boolean isActive);

    /**
     * The boolean overloads in this interface take an isActive flag alongside the matching call.
     */
    void fillItemList(ArrayList<SocialAccount> items, boolean isActive);

    void addItemListToStart(ArrayList<SocialAccount> items );

    void addItemListToStart(ArrayList<SocialAccount> items, boolean isActive);

    void addItemList(int position, ArrayList<SocialAccount> items );

    void addItemList(int position, ArrayList<SocialAccount> items, boolean isActive);

    /**
     * These two methods take Object rather than SocialAccount.
     */
    boolean insertItem(int position, Object item);

    boolean updateItem(Object item);

    boolean updateItem(Object item, boolean isActive);

    /**
     * Called by FollowUsListObserver after the base error handling has run.
     */
    void onErrorState();

    int getViewState();

    boolean isActive();

    int getItemCount();

    void showSnackbarError(@StringRes int messageId);

    void showSnackbarError(String errorText, boolean isActive);

    void runOnMainThread(Runnable runnable);

    void showToast(String text);

    void showToast(@StringRes int messageId);

    void setMultiStateFrameLayoutState(int state);

    void notifyAdapter();

    void showSnackbar(String text);

    void showSnackbar(@StringRes int messageId);

    BaseActivity getBaseActivity();

    void showErrorDialog(String text);

    void showInfoDialog(String text);

    void showInfoDialog(String title, String message);

    void showErrorDialog(@StringRes int messageId);

    void showInfoDialog(@StringRes int messageId);

    void showInfoDialog(@StringRes int titleMessageId, @StringRes int messageId);


    void showErrorDialog(String text, OnAsyncSetter<Integer> callback);

    void showInfoDialog(String title, String message, OnAsyncSetter<Integer> callback);

    void showErrorDialog(@StringRes int messageId, OnAsyncSetter<Integer> callback);



    void onErrorState(String errorText);

    void onNoDataState(String noDataText);

    /**
     * The fragment formats the component's name into the global no-data string.
     */
    void setNoDataText(Component component);

    boolean onBackPressed();

    @Override
    void setMenuVisibility(boolean menuVisibility);

    @Override
    void onResumeOnReturn();

    BaseFragment getSelf();

    /**
     * The fragment overrides this to reload the list for the same component id.
     */
    @Override
    void onRetry();

    @Override
    boolean isInsider();

    @Override
    int initBackStackCountLimitOnBackPress();
}
