package com.zalviren.carbon.view.home.pages.me;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Account;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.provider.helper.AccountHelper;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.view.home.pages.me.account.base.adapter.AccountListAdapter;
import com.zalviren.carbon.view.home.pages.me.settings.SettingsFragment;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.manager.OpenUriProvider;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView;
import com.drarerex.frame.view.fragment.toolbar.SimpleToolbarFragment;

/**
 * The "me" tab: the session user, their contact accounts (a tap opens one) and the way to settings.
 */
public class MeFragment extends SimpleToolbarFragment<BaseToolbarFragmentView, Object> {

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
        AccountListAdapter adapter = new AccountListAdapter(new BaseRecyclerAdapter.ItemClickListener<Account>() {
            @Override
            public void onItemClicked(Account account) {
                OpenUriProvider.openUri(requireContext(), AccountHelper.getListItemOpenUrl(account.getTypeId(), account.getDetail(), true));
            }
        });
        RecyclerView recycler = view.findViewById(R.id.recycler_me_accounts);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(adapter);
        User user = SessionManager.getCurrentUser();
        if (user != null) {
            ((TextView) view.findViewById(R.id.text_me_name)).setText(user.getFullName());
            adapter.swapItems(user.getAccounts());
        }
        view.findViewById(R.id.text_me_settings).setOnClickListener(v ->
                addFragment(getId(), new SettingsFragment()));
    }
}
