/*
 * Base activity for screens built from a layout, an optional presenter and an optional multi-state
 * layout. onCreate runs the subclass hooks in a fixed order, and each later step may rely on the
 * earlier ones. onDestroy detaches the presenter and disposes the subscriptions the activity
 * handed it. Every state, dialog, snackbar and toast call goes through one ViewDelegate, which
 * also keeps the willSaveVariables values across recreation. The fragment helpers commit with
 * state loss allowed, and CoreBuilder starts subclasses with extras and optional task clearing.
 */
package com.drarerex.frame.view.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.drarerex.frame.core.FrameApp;
import com.drarerex.frame.model.VariableHolder;
import com.drarerex.frame.provider.manager.DialogManager;
import com.drarerex.frame.provider.widget.OnAsyncSetter;
import com.drarerex.frame.view.base.BasePresenter;
import com.drarerex.frame.view.base.ViewDelegate;
import com.drarerex.frame.view.fragment.BaseFragment;
import com.drarerex.frame.view.helper.MultiStateFrameLayout;

import java.util.ArrayList;
import java.util.List;

import butterknife.ButterKnife;
import io.reactivex.disposables.CompositeDisposable;

/**
 * Base activity: runs initDagger, reads the extras, inflates initLayoutId, binds the views, takes
 * the multi-state layout and attaches the presenter to initBaseView.
 */
public abstract class BaseActivity<V extends BaseActivityView, P> extends AppCompatActivity implements BaseActivityView {

    protected final String TAG = getClass().getSimpleName();

    /**
     * One per activity instance, so the saved-variables key and the pending view state belong to
     * this instance alone.
     */
    private final ViewDelegate viewDelegate = new ViewDelegate();

    /**
     * Handed to the presenter in attachView, so subscriptions the presenter adds through it end
     * with the activity in onDestroy.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Typed P so a subclass may use a presenter that is not a BasePresenter; attach and detach run
     * only when it is one.
     */
    private P basePresenter;

    /**
     * Set in onResume and cleared in onPause before super, so isActive is already false while
     * pausing runs.
     */
    private boolean active;

    protected abstract int initLayoutId();

    protected abstract P initPresenter();

    /**
     * Called only when the presenter is a BasePresenter; its result is what the presenter receives
     * as its view.
     */
    protected abstract V initBaseView();

    /**
     * Called after ButterKnife.bind in onCreate, so an override can return a bound field.
     */
    @Nullable
    protected MultiStateFrameLayout initMultiStateLayout() {
        return null;
    }

    protected void initDagger() {
    }

    protected void initExtras(@NonNull Bundle extras) {
    }

    protected void onActivityCreated(@Nullable Bundle savedInstanceState) {
    }

    /** Whether the screen stays in portrait. */
    protected boolean isOverrideOrientation() {
        return true;
    }

    /**
     * Called both when saving and when restoring; both lists must hold the holders in the same
     * order, since values are matched to holders by position.
     */
    protected List<VariableHolder> willSaveVariables() {
        return new ArrayList<>();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isOverrideOrientation()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Runs first, so whatever it sets up is ready for initExtras, the view binding and
        // initPresenter.
        initDagger();
        // Skipped when the activity was started without extras, so initExtras never receives null.
        if (getIntent() != null && getIntent().getExtras() != null) {
            initExtras(getIntent().getExtras());
        }
        setContentView(initLayoutId());
        // Needs the content view set above, since it looks the bound views up in it.
        ButterKnife.bind(this);
        viewDelegate.setMultiStateFrameLayout(initMultiStateLayout(), this::onRetry);
        basePresenter = initPresenter();
        if (basePresenter instanceof BasePresenter) {
            ((BasePresenter) basePresenter).attachView(initBaseView(), compositeDisposable);
        }
        // Runs after the presenter is attached and before onActivityCreated, so the subclass sees
        // restored values there; on a first start savedInstanceState is null and nothing is
        // restored.
        ViewDelegate.restoreVariables(savedInstanceState, willSaveVariables());
        onActivityCreated(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after super and writes its key into the same outState that the system keeps.
        viewDelegate.saveVariables(outState, willSaveVariables());
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Detaches before disposing. isChangingConfigurations is true during a rotation, so a
        // BasePresenterImpl keeps its view reference then and drops it otherwise.
        if (basePresenter instanceof BasePresenter) {
            ((BasePresenter) basePresenter).detachView(isChangingConfigurations());
        }
        // This is the same container the presenter clears in detachView; once disposed, anything
        // added to it later is disposed at once.
        compositeDisposable.dispose();
        super.onDestroy();
    }

    public P getPresenter() {
        return basePresenter;
    }

    public MultiStateFrameLayout getMultiStateFrameLayout() {
        return viewDelegate.getMultiStateFrameLayout();
    }

    public DialogManager getDialogManager() {
        return FrameApp.getInstance().getDialogManager();
    }

    public void replaceFragment(@IdRes int containerId, BaseFragment fragment) {
        // Tagged with the class's simple name. commitAllowingStateLoss lets the change run after
        // onSaveInstanceState, but the change can then be lost if the activity is restored.
        getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    /** Adds the fragment on top, on the back stack, so back removes it. */
    public void addFragment(@IdRes int containerId, BaseFragment fragment) {
        // The back-stack entry is named with the simple class name, which BaseFragment.removeSelf
        // compares with its own class name to decide whether popping removes it.
        getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    /** Pops the top fragment; false when the back stack is empty. */
    public boolean popBackStack() {
        final FragmentManager manager = getSupportFragmentManager();
        // popBackStackImmediate throws once the state is saved, so in that case false is returned
        // even when entries are on the stack.
        if (manager.getBackStackEntryCount() > 0 && !manager.isStateSaved()) {
            manager.popBackStackImmediate();
            return true;
        }
        return false;
    }

    public void finishActivity() {
        finish();
    }

    /** Resumed and not finishing. */
    public boolean isActive() {
        return active && !isFinishing();
    }

    @Override
    public BaseActivity getSelfActivity() {
        return this;
    }

    public int getViewState() {
        return viewDelegate.getViewState();
    }

    public void setMultiStateFrameLayoutState(int frameLayoutState) {
        viewDelegate.setViewState(frameLayoutState);
    }

    public void runOnMainThread(Runnable runnable) {
        viewDelegate.runOnMainThread(runnable);
    }

    @Override
    public void onLoadState() {
        viewDelegate.setViewState(MultiStateFrameLayout.STATE_LOAD);
    }

    @Override
    public void onLoadMoreState() {
        viewDelegate.setViewState(MultiStateFrameLayout.STATE_LOAD_MORE);
    }

    @Override
    public void onContentState() {
        viewDelegate.setViewState(MultiStateFrameLayout.STATE_CONTENT);
    }

    @Override
    public void onNoDataState() {
        // Goes through showNoData rather than setViewState so that a text can be passed; here it
        // is null, and the overload below passes its own.
        viewDelegate.showNoData(null);
    }

    public void onNoDataState(String noDataText) {
        viewDelegate.showNoData(noDataText);
    }

    public void onErrorState() {
        viewDelegate.showError(null);
    }

    public void onErrorState(String errorMessage) {
        viewDelegate.showError(errorMessage);
    }

    /** Called by the retry button of the error state. */
    @Override
    public void onRetry() {
        // Only shows the content again; a subclass that must reload overrides it, and
        // BaseFragment's version also reattaches the presenter.
        onContentState();
    }

    public void showInfoDialog(@StringRes int stringRes) {
        showInfoDialog(getString(stringRes));
    }

    public void showInfoDialog(String message) {
        // No title and no result callback.
        showInfoDialog(null, message, null);
    }

    public void showInfoDialog(@StringRes int titleStringRes, @StringRes int messageStringRes) {
        showInfoDialog(getString(titleStringRes), getString(messageStringRes));
    }

    public void showInfoDialog(String title, String message) {
        showInfoDialog(title, message, null);
    }

    @Override
    public void showInfoDialog(@StringRes int titleStringRes, @StringRes int messageStringRes, OnAsyncSetter<Integer> onAsyncSetter) {
        showInfoDialog(getString(titleStringRes), getString(messageStringRes), onAsyncSetter);
    }

    public void showInfoDialog(String title, String message, OnAsyncSetter<Integer> onAsyncSetter) {
        // The activity is passed on so the delegate can skip the dialog once the activity is
        // finishing.
        viewDelegate.showDialog(this, title, message, onAsyncSetter);
    }

    public void showErrorDialog(@StringRes int stringRes) {
        showErrorDialog(getString(stringRes));
    }

    public void showErrorDialog(@StringRes int stringRes, OnAsyncSetter<Integer> onAsyncSetter) {
        showErrorDialog(getString(stringRes), onAsyncSetter);
    }

    public void showErrorDialog(String message) {
        showErrorDialog(message, null);
    }

    public void showErrorDialog(String errorMessage, OnAsyncSetter<Integer> onAsyncSetter) {
        viewDelegate.showErrorDialog(this, errorMessage, onAsyncSetter);
    }

    public void showSnackbar(@StringRes int stringRes) {
        showSnackbar(getString(stringRes));
    }

    public void showSnackbar(String message) {
        // A plain message with the long duration, not indefinite.
        viewDelegate.showSnackbar(this, message, false, false);
    }

    public void showSnackbarError(@StringRes int stringRes) {
        showSnackbarError(getString(stringRes));
    }

    @Override
    public void showSnackbarError(String errorMessage) {
        showSnackbarError(errorMessage, false);
    }

    /** An error snackbar that, when indefinite, stays until it is dismissed. */
    public void showSnackbarError(String errorMessage, boolean indefinite) {
        viewDelegate.showSnackbar(this, errorMessage, true, indefinite);
    }

    public void showToast(@StringRes int stringRes) {
        showToast(getString(stringRes));
    }

    public void showToast(String message) {
        viewDelegate.showToast(this, message);
    }

    /**
     * Starts the activity of initClass with the extras of addExtras.
     */
    public abstract static class CoreBuilder<B extends CoreBuilder, A extends BaseActivity> {

        /**
         * When true, start adds NEW_TASK and CLEAR_TASK, so the started activity replaces every
         * activity of its task.
         */
        private boolean clearTask;

        protected abstract Class<A> initClass();

        /**
         * Hook for subclasses to put extras; it runs last, on an intent that already carries the
         * flags.
         */
        protected Intent addExtras(Intent intent) {
            return intent;
        }

        /** Starts the activity as the only one of a new task. */
        @SuppressWarnings("unchecked")
        public B clearTask(boolean clearTask) {
            this.clearTask = clearTask;
            // Returns the builder as its subclass type B, so the subclass's own setters can follow
            // in the same chain.
            return (B) this;
        }

        public void start(Context context) {
            final Intent intent = new Intent(context, initClass());
            if (clearTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            context.startActivity(addExtras(intent));
        }
    }
}
