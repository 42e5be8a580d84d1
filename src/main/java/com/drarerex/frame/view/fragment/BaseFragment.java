/*
 * Base fragment whose presenter lives with the fragment's view rather than with the fragment.
 * initPresenter and attachView run in onViewCreated, and detachView(false) and disposal run in
 * onDestroyView, so a view that is destroyed and rebuilt gets a new presenter request and a new
 * disposable container. initDagger and variable restoring run once per instance, in onCreate.
 * ViewDelegate carries the view state, messages and saved values as in BaseActivity. Fragment
 * helpers pick the child or parent manager by where the container is, and a return from a fragment
 * above is reported through onResumeOnReturn.
 */
package com.drarerex.frame.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.drarerex.frame.core.FrameApp;
import com.drarerex.frame.model.VariableHolder;
import com.drarerex.frame.provider.manager.DialogManager;
import com.drarerex.frame.provider.widget.OnAsyncSetter;
import com.drarerex.frame.view.activity.BaseActivity;
import com.drarerex.frame.view.base.BasePresenter;
import com.drarerex.frame.view.base.BaseView;
import com.drarerex.frame.view.base.ViewDelegate;
import com.drarerex.frame.view.helper.MultiStateFrameLayout;

import java.util.ArrayList;
import java.util.List;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import io.reactivex.disposables.CompositeDisposable;

/**
 * Base fragment: runs initDagger, inflates initLayoutId and binds its views, takes the
 * multi-state layout and attaches the presenter to initBaseView; the presenter is detached with
 * the view.
 */
public abstract class BaseFragment<V extends BaseView, P> extends Fragment implements BaseFragmentView {

    /**
     * Argument keys written by CoreBuilder and read back by getParentBaseContainerId, isInsider
     * and isAnimationActive.
     */
    protected static final String ARG_PARENT_BASE_CONTAINER_ID = "frame_parent_base_container_id";
    protected static final String ARG_IS_INSIDER = "frame_is_insider";
    protected static final String ARG_IS_ANIMATION_ACTIVE = "frame_is_animation_active";

    protected final String TAG = getClass().getSimpleName();

    /**
     * Outlives the fragment's view, so a state set while the view was gone is replayed onto the
     * next layout in onViewCreated.
     */
    private final ViewDelegate viewDelegate = new ViewDelegate();

    /**
     * Not final: onDestroyView disposes it and onViewCreated replaces it, because a disposed
     * container would dispose everything added to it at once.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Set again each time the view is created.
     */
    private P basePresenter;

    /**
     * Released in onDestroyView so the bindings stop pointing at the old view.
     */
    private Unbinder unbinder;

    /**
     * Stays true once set, so only the first onResume of this instance does not trigger
     * onResumeOnReturn.
     */
    private boolean resumedBefore;

    @LayoutRes
    protected abstract int initLayoutId();

    protected abstract P initPresenter();

    protected abstract V initBaseView();

    /**
     * Called in onViewCreated after binding, so an override can return a bound field.
     */
    @Nullable
    protected MultiStateFrameLayout initMultiStateLayout() {
        return null;
    }

    protected void initDagger() {
    }

    /**
     * Read in onCreate for restoring and in onSaveInstanceState for saving; both lists must hold
     * the holders in the same order, since values are matched to holders by position.
     */
    protected List<VariableHolder> willSaveVariables() {
        return new ArrayList<>();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDagger();
        // Restores before any view exists, so the setters run while bound view fields are still
        // unset; on a first creation savedInstanceState is null and nothing is restored.
        ViewDelegate.restoreVariables(savedInstanceState, willSaveVariables());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(initLayoutId(), container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewDelegate.setMultiStateFrameLayout(initMultiStateLayout(), this::onRetry);
        basePresenter = initPresenter();
        // A container disposed by the previous onDestroyView cannot hold new subscriptions, so a
        // returning view gets a new one.
        if (compositeDisposable.isDisposed()) {
            compositeDisposable = new CompositeDisposable();
        }
        if (basePresenter instanceof BasePresenter) {
            ((BasePresenter) basePresenter).attachView(initBaseView(), compositeDisposable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: the first resume only sets the flag, and coming back later, for instance from
        // another activity, calls onResumeOnReturn.
        if (resumedBefore) {
            onResumeOnReturn();
        }
        resumedBefore = true;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        viewDelegate.saveVariables(outState, willSaveVariables());
    }

    @Override
    public void onDestroyView() {
        // Passes false even during a rotation, because the presenter is requested again with the
        // next view.
        if (basePresenter instanceof BasePresenter) {
            ((BasePresenter) basePresenter).detachView(false);
        }
        // Runs after detachView has cleared the container, so nothing added for this view survives
        // it.
        compositeDisposable.dispose();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        super.onDestroyView();
    }

    /** Called when the fragment is shown again, e.g. after the fragment above it was removed. */
    @Override
    public void onResumeOnReturn() {
    }

    /** Back-stack entries the activity needs for back to pop instead of finishing the activity. */
    @Override
    public int initBackStackCountLimitOnBackPress() {
        // With the default of 1, back pops while one or more entries are on the activity's stack
        // and finishes the activity when there are none.
        return 1;
    }

    /** Pops the activity's back stack, or finishes the activity below the limit. */
    @Override
    public void activityBackPress() {
        final BaseActivity activity = getBaseActivity();
        if (activity == null) {
            return;
        }
        final FragmentManager manager = activity.getSupportFragmentManager();
        // popBackStack is asynchronous, unlike the immediate pop in BaseActivity.popBackStack;
        // once the state is saved, the activity is finished instead.
        if (manager.getBackStackEntryCount() >= initBackStackCountLimitOnBackPress() && !manager.isStateSaved()) {
            manager.popBackStack();
        } else {
            activity.finishActivity();
        }
    }

    /** Handles back inside the fragment: true when a child fragment was popped. */
    public boolean onBackPressed() {
        // Uses the child manager, so only fragments this one added inside its own layout are
        // popped; on false the caller decides what back does.
        final FragmentManager manager = getChildFragmentManager();
        if (manager.getBackStackEntryCount() > 0 && !manager.isStateSaved()) {
            manager.popBackStackImmediate();
            return true;
        }
        return false;
    }

    /** Whether the fragment sits inside another screen's container. */
    @Override
    public boolean isInsider() {
        // False when no arguments were set or the flag is absent.
        return getArguments() != null && getArguments().getBoolean(ARG_IS_INSIDER);
    }

    public boolean isAnimationActive() {
        // True unless the flag was set to false; missing arguments and a missing key both count as
        // active.
        return getArguments() == null || getArguments().getBoolean(ARG_IS_ANIMATION_ACTIVE, true);
    }

    @IdRes
    public int getParentBaseContainerId() {
        // 0 when there are no arguments or the key is absent.
        return getArguments() != null ? getArguments().getInt(ARG_PARENT_BASE_CONTAINER_ID) : 0;
    }

    public BaseFragment getSelf() {
        return this;
    }

    /**
     * Adds the fragment on the back stack, in this fragment's layout when the container is there;
     * this fragment, still resumed below it, returns when it closes.
     */
    public void addFragment(@IdRes int containerId, BaseFragment fragment) {
        // Because this fragment stays resumed, its onResume does not fire again; instead the added
        // fragment's ON_DESTROY reports the return, and only while this fragment is resumed.
        fragment.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY && isResumed()) {
                onResumeOnReturn();
            }
        });
        // Uses the same tag and back-stack name as BaseActivity.addFragment, so removeSelf can
        // recognise the entry.
        managerFor(containerId).beginTransaction()
                .add(containerId, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    public void replaceFragment(@IdRes int containerId, BaseFragment fragment) {
        managerFor(containerId).beginTransaction()
                .replace(containerId, fragment, fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    private FragmentManager managerFor(@IdRes int containerId) {
        // Example: a container id found in this fragment's layout uses the child manager, while an
        // id found only elsewhere, or any id before the view exists, uses the parent manager.
        return getView() != null && getView().findViewById(containerId) != null
                ? getChildFragmentManager() : getParentFragmentManager();
    }

    /** Removes this fragment from the screen. */
    public void removeSelf() {
        // Does nothing when the fragment is not added, or, below, once the manager's state is
        // saved.
        if (!isAdded()) {
            return;
        }
        final FragmentManager manager = getParentFragmentManager();
        if (manager.isStateSaved()) {
            return;
        }
        final int count = manager.getBackStackEntryCount();
        // Pops when the top entry's name equals this class's simple name, as addFragment names it;
        // a fragment put in by replace or without the back stack is removed by a plain
        // transaction.
        if (count > 0 && getClass().getSimpleName().equals(manager.getBackStackEntryAt(count - 1).getName())) {
            manager.popBackStack();
        } else {
            manager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    public BaseActivity getBaseActivity() {
        // Null when detached; throws ClassCastException when the host activity is not a
        // BaseActivity.
        return (BaseActivity) getActivity();
    }

    public DialogManager getDialogManager() {
        return FrameApp.getInstance().getDialogManager();
    }

    public P getPresenter() {
        return basePresenter;
    }

    /** Resumed and attached to an activity that is not finishing. */
    public boolean isActive() {
        return isResumed() && getActivity() != null && !getActivity().isFinishing();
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

    /** Called by the retry button of the error state: the presenter is attached again, which loads the view again. */
    @Override
    public void onRetry() {
        onContentState();
        // Runs only while the view exists, because initBaseView and the container belong to it.
        // Detaching first unregisters the presenter and clears its subscriptions before the new
        // attach.
        if (basePresenter instanceof BasePresenter && getView() != null) {
            ((BasePresenter) basePresenter).detachView(false);
            ((BasePresenter) basePresenter).attachView(initBaseView(), compositeDisposable);
        }
    }

    public void showInfoDialog(@StringRes int stringRes) {
        // The resource overloads call getString, which throws when the fragment is not attached to
        // a context.
        showInfoDialog(getString(stringRes));
    }

    public void showInfoDialog(String message) {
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
        // getActivity is null once the fragment is detached, and the delegate then shows nothing.
        viewDelegate.showDialog(getActivity(), title, message, onAsyncSetter);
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
        viewDelegate.showErrorDialog(getActivity(), errorMessage, onAsyncSetter);
    }

    public void showSnackbar(@StringRes int stringRes) {
        showSnackbar(getString(stringRes));
    }

    public void showSnackbar(String message) {
        // A plain message with the long duration, anchored in the activity's content view.
        viewDelegate.showSnackbar(getActivity(), message, false, false);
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
        viewDelegate.showSnackbar(getActivity(), errorMessage, true, indefinite);
    }

    public void showToast(@StringRes int stringRes) {
        showToast(getString(stringRes));
    }

    public void showToast(String message) {
        viewDelegate.showToast(getActivity(), message);
    }

    /**
     * Creates the fragment of initClass with the common options as arguments.
     */
    public abstract static class CoreBuilder<B extends CoreBuilder, F extends BaseFragment> {

        /**
         * Collected across setter calls and copied into each built fragment, so one builder can
         * build several fragments.
         */
        private final Bundle arguments = new Bundle();

        protected abstract Class<F> initClass();

        @SuppressWarnings("unchecked")
        public B parentBaseContainerId(@IdRes int parentBaseContainerId) {
            arguments.putInt(ARG_PARENT_BASE_CONTAINER_ID, parentBaseContainerId);
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B isInsider(boolean isInsider) {
            arguments.putBoolean(ARG_IS_INSIDER, isInsider);
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B isAnimationActive(boolean isAnimationActive) {
            arguments.putBoolean(ARG_IS_ANIMATION_ACTIVE, isAnimationActive);
            return (B) this;
        }

        public F build() {
            try {
                // The fragment class needs a no-argument constructor reachable from here;
                // otherwise the reflective exception is wrapped below.
                final F fragment = initClass().getDeclaredConstructor().newInstance();
                // Keeps any arguments the constructor already set; builder values overwrite
                // entries with the same keys.
                final Bundle fragmentArguments = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
                fragmentArguments.putAll(arguments);
                fragment.setArguments(fragmentArguments);
                return fragment;
            } catch (ReflectiveOperationException e) {
                // Turns any reflective failure into an unchecked exception that names the class.
                throw new IllegalStateException("Cannot create " + initClass(), e);
            }
        }
    }
}
