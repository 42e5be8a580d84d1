/*
 * Shows the session user and their accounts: first the accounts cached on the user, then the
 * backend's list. editMode is a plain flag. setEditMode changes it together with the edit label
 * and the two edit-only controls, and the account listener reads it at tap time to decide between
 * opening and editing. Every backend call goes through show, which swaps the adapter's items on
 * success and keeps the subscription until onDestroyView. A back-stack listener reruns showUser,
 * and the bus registration is paired with onDestroyView.
 */
package com.zalviren.carbon.view.home.pages.me;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.eventbus.Subscribe;
import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Account;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.event.OpenEditModeInMePageEvent;
import com.zalviren.carbon.provider.helper.AccountHelper;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.provider.network.interactor.account.AccountInteractor;
import com.zalviren.carbon.view.home.HomeActivity;
import com.zalviren.carbon.view.home.pages.me.account.addaccount.AccountAddFragment;
import com.zalviren.carbon.view.home.pages.me.account.base.adapter.AccountListAdapter;
import com.zalviren.carbon.view.home.pages.me.settings.SettingsFragment;
import com.zalviren.carbon.view.welcome.info.UserInfoFragment;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.manager.OpenUriProvider;
import com.drarerex.frame.provider.widget.FrameSingleObserver;
import com.drarerex.frame.view.base.BasePresenterImpl;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView;
import com.drarerex.frame.view.fragment.toolbar.SimpleToolbarFragment;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * The "me" tab: the session user, their contact accounts (a tap opens one) and the way to settings.
 * In edit mode (the edit control, or OpenEditModeInMePageEvent) it opens the profile form and the
 * add-account screen, and a tapped account is changed or deleted.
 */
public class MeFragment extends SimpleToolbarFragment<BaseToolbarFragmentView, Object> {

    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Kept in a field so the same instance can be removed in onDestroyView; a new method reference
     * there would be a different object and would not match.
     */
    private final FragmentManager.OnBackStackChangedListener onBack = this::showUser;
    private AccountListAdapter adapter;
    /**
     * false on every new instance and not saved, so a recreated screen starts outside edit mode.
     */
    private boolean editMode;

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_me;
    }

    @Override
    protected String initToolbarTitle() {
        return getString(R.string.me_title);
    }

    @Override
    protected int initNavigationIconRes() {
        return 0;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new AccountListAdapter(new BaseRecyclerAdapter.ItemClickListener<Account>() {
            @Override
            public void onItemClicked(Account account) {
                // Read at tap time, so toggling edit mode changes what a tap does without
                // rebuilding the adapter.
                if (editMode) {
                    editAccount(account);
                } else {
                    OpenUriProvider.openUri(requireContext(), AccountHelper.getListItemOpenUrl(account.getTypeId(), account.getDetail(), true));
                }
            }
        });
        RecyclerView recycler = view.findViewById(R.id.recycler_me_accounts);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(adapter);
        // The adapter must exist before showUser, which swaps items into it.
        showUser();
        // Settings and the edit screens are added into this fragment's own container id.
        view.findViewById(R.id.text_me_settings).setOnClickListener(v ->
                addFragment(getId(), new SettingsFragment()));
        // The same control both enters and leaves edit mode.
        view.findViewById(R.id.text_me_edit).setOnClickListener(v -> setEditMode(!editMode));
        view.findViewById(R.id.text_me_edit_profile).setOnClickListener(v ->
                addFragment(getId(), new UserInfoFragment.Builder().formMode(0).build()));
        view.findViewById(R.id.text_me_add_account).setOnClickListener(v ->
                addFragment(getId(), new AccountAddFragment()));
        // Back from the profile form or the add-account screen shows what they changed
        getParentFragmentManager().addOnBackStackChangedListener(onBack);
        BasePresenterImpl.getEventBusManager().register(this);
    }

    @Override
    public void onDestroyView() {
        BasePresenterImpl.getEventBusManager().unregister(this);
        getParentFragmentManager().removeOnBackStackChangedListener(onBack);
        // Disposes pending account requests so their results no longer reach the adapter; the
        // container itself stays usable.
        disposables.clear();
        super.onDestroyView();
    }

    @Subscribe
    public void handleOpenEditModeInMePageEvent(OpenEditModeInMePageEvent event) {
        // This event only turns edit mode on; it never turns it off.
        setEditMode(true);
    }

    private void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // requireView throws when there is no view. The callers are the view's click listener and
        // the bus handler, which is registered only while the view exists.
        View view = requireView();
        ((TextView) view.findViewById(R.id.text_me_edit)).setText(editMode ? R.string.me_done : R.string.me_edit);
        view.findViewById(R.id.text_me_edit_profile).setVisibility(editMode ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.text_me_add_account).setVisibility(editMode ? View.VISIBLE : View.GONE);
    }

    /** The session user's name and accounts, then the account list from the backend. */
    private void showUser() {
        User user = SessionManager.getCurrentUser();
        // Without a view or a session user, nothing is drawn and no request is made.
        if (getView() == null || user == null) return;
        ((TextView) getView().findViewById(R.id.text_me_name)).setText(user.getFullName());
        // Cached accounts appear at once, and the backend list replaces them when it arrives.
        adapter.swapItems(user.getAccounts());
        show(accounts().getUserAccountList());
    }

    private void show(Single<List<Account>> accounts) {
        // Switched to the main thread because onSuccess touches the adapter.
        disposables.add(accounts
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new FrameSingleObserver<List<Account>>() {

                    @Override
                    public void onSuccess(List<Account> list) {
                        super.onSuccess(list);
                        adapter.swapItems(new ArrayList<>(list));
                    }
                }));
    }

    private static AccountInteractor accounts() {
        return HomeActivity.getHomeControllerComponent().accountInteractor();
    }

    /** Changes the account's detail, or deletes the account. */
    private void editAccount(Account account) {
        EditText detail = new EditText(requireContext());
        detail.setText(account.getDetail());
        // Change and delete each fetch the account list again after their call; Cancel closes the
        // dialog without a request.
        new AlertDialog.Builder(requireContext())
                .setTitle(AccountHelper.getVisibleName(account.getTypeId()))
                .setView(detail)
                .setPositiveButton(R.string.me_account_change, (dialog, which) -> {
                    // Sends a new Account holding only the id, the type and the edited detail, not
                    // the original object.
                    Account changed = new Account();
                    changed.setId(account.getId());
                    changed.setTypeId(account.getTypeId());
                    changed.setDetail(detail.getText().toString());
                    // The list is fetched only after the update succeeds. If the update fails,
                    // flatMap skips the fetch and the current list stays as it is.
                    show(accounts().updateAccount(changed).flatMap(updated -> accounts().getUserAccountList()));
                })
                .setNeutralButton(R.string.me_account_delete, (dialog, which) ->
                        show(accounts().deleteAccount(account).andThen(accounts().getUserAccountList())))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
