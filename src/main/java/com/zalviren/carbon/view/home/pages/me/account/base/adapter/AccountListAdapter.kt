/*
 * Row adapter whose binding writes getName of each account into the row's name view. Subclasses
 * can override getName to label rows another way.
 */
package com.zalviren.carbon.view.home.pages.me.account.base.adapter

import android.view.ViewGroup

import com.zalviren.carbon.R
import com.zalviren.carbon.model.entity.Account
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter

/**
 * Lists the user's accounts, each row named by its detail.
 */
open class AccountListAdapter(itemClickListener: BaseRecyclerAdapter.ItemClickListener<Account>)
    : BaseRecyclerAdapter<Account, AccountListViewHolder>(itemClickListener) {

    override fun initViewHolder(parent: ViewGroup, viewType: Int): AccountListViewHolder =
            AccountListViewHolder(inflateHolderView(parent, R.layout.item_account))

    /**
     * A null detail gives an empty row name rather than an error.
     */
    open fun getName(account: Account): String = account.detail ?: ""

    override fun onBindViewHolder(holder: AccountListViewHolder, position: Int) {
        holder.textName.text = getName(itemList[position])
    }
}
