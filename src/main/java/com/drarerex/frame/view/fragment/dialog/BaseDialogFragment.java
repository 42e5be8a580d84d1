/*
 * Ties a presenter to its dialog through one CompositeDisposable the fragment owns: that composite
 * is handed to the presenter at attach, disposed in onDestroyView and replaced on the next
 * onViewCreated. The variables listed by willSaveVariables are written to the saved state and read
 * back in onCreate. The load, content and no-data calls are passed to the MultiStateFrameLayout
 * through the ViewDelegate. The nested CoreBuilder gathers arguments, creates a dialog by
 * reflection and shows it on the activity that the app's activity manager reports as current.
 */
package com.drarerex.frame.view.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.drarerex.frame.core.FrameApp;
import com.drarerex.frame.model.VariableHolder;
import com.drarerex.frame.provider.manager.DialogManager;
import com.drarerex.frame.provider.widget.OnAsyncSetter;
import com.drarerex.frame.view.activity.BaseActivity;
import com.drarerex.frame.view.base.BasePresenter;
import com.drarerex.frame.view.base.BaseView;
import com.drarerex.frame.view.base.ViewDelegate;
import com.drarerex.frame.view.fragment.BaseFragment;
import com.drarerex.frame.view.helper.MultiStateFrameLayout;

import java.util.ArrayList;
import java.util.List;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Base dialog: runs initDagger and applies initDialogStyle, inflates initLayoutId and binds its
 * views, then attaches the presenter to initBaseView; the presenter is detached with the view.
 * Its screen members are those of BaseView: the dialogs call no others.
 */
public abstract class BaseDialogFragment<V extends BaseView, P> extends AppCompatDialogFragment implements BaseDialogFragmentView {

    /**
     * Bundle key under which CoreBuilder stores the container id that getParentBaseContainerId
     * reads back.
     */
    protected static final String ARG_PARENT_BASE_CONTAINER_ID = "frame_parent_base_container_id";

    /**
     * Simple name of the runtime subclass, not of this base class.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * Holds the multi-state layout and performs the state changes, variable saving, info dialogs
     * and snackbars for this dialog.
     */
    private final ViewDelegate viewDelegate = new ViewDelegate();

    /**
     * Shared with the presenter at attach; after onDestroyView disposes it, anything passed to
     * addDisposable is disposed at once until onViewCreated puts a new composite here.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Typed P without a bound, so attach and detach happen only when the value is a BasePresenter.
     */
    private P basePresenter;

    private Unbinder unbinder;

    @LayoutRes
    protected abstract int initLayoutId();

    /**
     * Called on every onViewCreated, so a recreated view gets a new presenter; returning null
     * skips attach and detach.
     */
    protected abstract P initPresenter();

    /**
     * Only called when the presenter is a BasePresenter; its result is what the presenter drives.
     */
    protected abstract V initBaseView();

    @StyleRes
    protected int initDialogStyle() {
        // Theme 0 lets setStyle pick its default theme for the style.
        return 0;
    }

    @Nullable
    protected MultiStateFrameLayout initMultiStateLayout() {
        return null;
    }

    protected void initDagger() {
    }

    protected List<VariableHolder> willSaveVariables() {
        // Called in onCreate for restoring and in onSaveInstanceState for saving; the default
        // empty list saves nothing.
        return new ArrayList<>();
    }

    protected void addDisposable(Disposable disposable) {
        // Disposed together with the presenter's subscriptions when the view is destroyed.
        compositeDisposable.add(disposable);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, before the dialog is built, so the no-title style and theme take
        // effect.
        setStyle(STYLE_NO_TITLE, initDialogStyle());
        // Injection runs before variables are restored and before any view or presenter exists.
        initDagger();
        ViewDelegate.restoreVariables(savedInstanceState, willSaveVariables());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager adds the returned view itself.
        final View view = inflater.inflate(initLayoutId(), container, false);
        // Binding right after inflation makes the bound fields ready before onViewCreated runs.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout's retry button is wired to onRetry on every new view.
        viewDelegate.setMultiStateFrameLayout(initMultiStateLayout(), this::onRetry);
        // A composite disposed by the previous onDestroyView would dispose new subscriptions
        // immediately, so it is replaced first.
        if (compositeDisposable.isDisposed()) {
            compositeDisposable = new CompositeDisposable();
        }
        basePresenter = initPresenter();
        if (basePresenter instanceof BasePresenter) {
            ((BasePresenter) basePresenter).attachView(initBaseView(), compositeDisposable);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the same holders that onCreate restores.
        viewDelegate.saveVariables(outState, willSaveVariables());
    }

    @Override
    public void onDestroyView() {
        // The presenter is detached first, while the bound views still exist, then its
        // subscriptions are disposed and the bindings released.
        if (basePresenter instanceof BasePresenter) {
            ((BasePresenter) basePresenter).detachView(false);
        }
        compositeDisposable.dispose();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        super.onDestroyView();
    }

    /** The container of the screen that opened the dialog. */
    @IdRes
    public int getParentBaseContainerId() {
        // Bundle.getInt returns 0 when the key is absent, so a dialog built without
        // parentBaseContainerId reports 0, as it does without arguments.
        return getArguments() != null ? getArguments().getInt(ARG_PARENT_BASE_CONTAINER_ID) : 0;
    }

    /** Adds the fragment to the activity's container, on the back stack. */
    public void addFragmentToParent(@IdRes int containerId, BaseFragment fragment) {
        // Null when the dialog is not attached, in which case nothing is added.
        final BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.addFragment(containerId, fragment);
        }
    }

    public BaseActivity getBaseActivity() {
        // Casts the host activity, so a host that is not a BaseActivity throws ClassCastException.
        return (BaseActivity) getActivity();
    }

    public DialogManager getDialogManager() {
        // One manager for the whole app, not per dialog.
        return FrameApp.getInstance().getDialogManager();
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
        viewDelegate.showNoData(null);
    }

    /** Called by the retry button of the error state. */
    @Override
    public void onRetry() {
        // The default only returns to content; subclasses that reload data override it.
        onContentState();
    }

    @Override
    public void showInfoDialog(@StringRes int titleStringRes, @StringRes int messageStringRes, OnAsyncSetter<Integer> onAsyncSetter) {
        viewDelegate.showDialog(getActivity(), getString(titleStringRes), getString(messageStringRes), onAsyncSetter);
    }

    @Override
    public void showSnackbarError(String errorMessage) {
        viewDelegate.showSnackbar(getActivity(), errorMessage, true, false);
    }

    /**
     * Creates the dialog of initClass; show() shows it on the activity in front.
     */
    public abstract static class CoreBuilder<B extends CoreBuilder, F extends BaseDialogFragment> {

        /**
         * Collected across setter calls; build copies it so later setter calls do not change
         * dialogs already built.
         */
        private final Bundle arguments = new Bundle();

        protected abstract Class<F> initClass();

        @SuppressWarnings("unchecked")
        public B parentBaseContainerId(@IdRes int parentBaseContainerId) {
            arguments.putInt(ARG_PARENT_BASE_CONTAINER_ID, parentBaseContainerId);
            // Returns the concrete builder type so subclass setters can be chained after this one.
            return (B) this;
        }

        public F build() {
            try {
                // Needs a no-argument constructor the builder can call; any reflection failure is
                // rethrown as IllegalStateException.
                final F fragment = initClass().getDeclaredConstructor().newInstance();
                fragment.setArguments(new Bundle(arguments));
                return fragment;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + initClass(), e);
            }
        }

        public F show() {
            final F fragment = build();
            final AppCompatActivity activity = FrameApp.getInstance().getActivityManager().getCurrentActivity();
            // Showing is skipped when no activity is current or its state is already saved, where
            // a fragment commit would throw; the unshown dialog is still returned.
            if (activity != null && !activity.getSupportFragmentManager().isStateSaved()) {
                fragment.show(activity.getSupportFragmentManager(), fragment.getClass().getSimpleName());
            }
            return fragment;
        }
    }
}
