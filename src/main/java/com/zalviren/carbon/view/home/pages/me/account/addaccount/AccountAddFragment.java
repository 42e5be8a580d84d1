/*
 * Shows a fixed list of account kinds, remembers the one tapped, and on Add saves it with the
 * typed detail through the home component's account interactor. Tapping a kind stores it in
 * picked, puts its visible name in the detail field's hint and enables Add. The Add click reads
 * picked, so a kind has to be tapped first. The save runs as an Rx Single observed on the main
 * thread: success closes the page and an error shows a snackbar. Its subscription is kept in
 * disposables, which are cleared when the view goes.
 */
package com.zalviren.carbon.view.home.pages.me.account.addaccount;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Account;
import com.zalviren.carbon.provider.helper.AccountHelper;
import com.zalviren.carbon.view.home.HomeActivity;
import com.zalviren.carbon.view.home.pages.me.account.addaccount.adapter.AccountAddAdapter;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView;
import com.drarerex.frame.view.fragment.toolbar.SimpleToolbarFragment;

import java.util.ArrayList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * Adds a contact account to my profile: the kind picked from the list, then its detail.
 */
public class AccountAddFragment extends SimpleToolbarFragment<BaseToolbarFragmentView, Object> {

    /** The account kinds (AccountHelper's type ids) that can be added: phone, e-mail and website first. */
    private static final int[] TYPE_IDS = {8, 5, 10, 1, 2, 3, 4, 6, 7};

    /**
     * Holds the save subscriptions so onDestroyView can drop them; clear() rather than dispose()
     * keeps the container usable if the view is created again.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Null until the first tap in the list; the Add click writes the detail into it and sends it.
     */
    private Account picked;

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_add_account;
    }

    @Override
    protected String initToolbarTitle() {
        return getString(R.string.me_add_account);
    }

    @Override
    public void onNavigationClick() {
        activityBackPress();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText detail = view.findViewById(R.id.edit_add_account_detail);
        Button add = view.findViewById(R.id.btn_add_account);
        AccountAddAdapter adapter = new AccountAddAdapter(new BaseRecyclerAdapter.ItemClickListener<Account>() {
            @Override
            public void onItemClicked(Account kind) {
                picked = kind;
                detail.setHint(AccountHelper.getVisibleName(kind.getTypeId()));
                add.setEnabled(true);
            }
        });
        RecyclerView recycler = view.findViewById(R.id.recycler_add_account_types);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(adapter);
        ArrayList<Account> kinds = new ArrayList<>();
        // Each id becomes a bare Account carrying only its type, so the list shows the kinds in
        // the array's order.
        for (int typeId : TYPE_IDS) {
            Account kind = new Account();
            kind.setTypeId(typeId);
            kinds.add(kind);
        }
        adapter.swapItems(kinds);
        add.setOnClickListener(v -> {
            // The detail goes into the picked kind itself right before sending; an empty field
            // sends an empty string.
            picked.setDetail(detail.getText().toString());
            // Each tap starts a new save. The page closes only on success, so after an error the
            // user can edit the detail and tap Add again.
            disposables.add(HomeActivity.getHomeControllerComponent().accountInteractor().addAccount(picked)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new WorkerDisposableSingleObserver<Account>(this, true) {
                        @Override
                        public void onSuccess(Account account) {
                            super.onSuccess(account);
                            activityBackPress();
                        }

                        @Override
                        public void onError(String errorMessage) {
                            super.onError(errorMessage);
                            showSnackbarError(errorMessage);
                        }
                    }));
        });
    }

    @Override
    public void onDestroyView() {
        // Clearing before super disposes any save still in flight, so its callbacks cannot close
        // the page or touch views that are gone.
        disposables.clear();
        super.onDestroyView();
    }
}
