/*
 * Callbacks the agenda toolbar presenter drives. It fills the toolbar with a title and tracks,
 * fills the day strip with a selected index, and waits on the Completable from setupViewPager to
 * finish its load chain. onErrorState(String) receives the retry message when the component is
 * missing. The remaining members cover load states, dialogs, toasts and snackbars, several of them
 * re-declaring base view methods.
 */
package com.zalviren.carbon.view.home.pages.events.agenda;

import androidx.annotation.StringRes;

import com.zalviren.carbon.model.entity.CalendarItem;
import com.zalviren.carbon.model.entity.Track;
import com.drarerex.frame.model.Day;
import com.drarerex.frame.provider.widget.OnAsyncSetter;
import com.drarerex.frame.view.activity.BaseActivity;
import com.drarerex.frame.view.fragment.BaseFragment;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView;

import io.reactivex.Completable;

import java.util.ArrayList;

public interface AgendaToolbarView extends BaseToolbarFragmentView {

    /**
     * Receives the component name and the track list emitted by the presenter's track fetch.
     */
    void setToolbarData(String title, ArrayList<Track> trackList);

    /**
     * selectedPosition indexes calendarList, and the presenter then emits the Day at that index to
     * setupViewPager.
     */
    void initCalendar(ArrayList<CalendarItem> calendarList, int selectedPosition);

    /**
     * The presenter's load chain completes or fails with this Completable; currentDay is the day
     * selected in the calendar.
     */
    Completable setupViewPager(long eventId, boolean isSessionReminderEnabled, Day currentDay);

    boolean isActive();

    int getViewState();

    @Override
    void activityBackPress();

    void showToast(String message);

    void showToast(@StringRes int resId);

    void showSnackbar(String message);

    void showSnackbar(@StringRes int resId);

    void showSnackbarError(@StringRes int resId);

    @Override
    void showSnackbarError(String message);

    void showSnackbarError(String message, boolean isRetry);

    void showInfoDialog(String title);

    void showInfoDialog(String title, String message);

    void showInfoDialog(String title, String message, OnAsyncSetter<Integer> listener);

    void showInfoDialog(@StringRes int title);

    void showInfoDialog(@StringRes int title, @StringRes int message);

    @Override
    void showInfoDialog(@StringRes int title, @StringRes int message, OnAsyncSetter<Integer> listener);

    void showErrorDialog(String message);

    void showErrorDialog(String message, OnAsyncSetter<Integer> listener);

    void showErrorDialog(@StringRes int message);

    void showErrorDialog(@StringRes int message, OnAsyncSetter<Integer> listener);

    @Override
    void onLoadState();

    @Override
    void onLoadMoreState();

    @Override
    void onContentState();

    @Override
    void onNoDataState();

    void onNoDataState(String message);

    void onErrorState();

    void onErrorState(String message);

    @Override
    void onResumeOnReturn();

    @Override
    int initBackStackCountLimitOnBackPress();

    @Override
    boolean isInsider();

    @Override
    void setMenuVisibility(boolean visibility);

    @Override
    void onRetry();

    BaseFragment getSelf();

    BaseActivity getBaseActivity();

    void setMultiStateFrameLayoutState(int loadState);

    boolean onBackPressed();

    void runOnMainThread(Runnable toRun);
}
