/*
 * Adapts the shared account list for the add-account screen. Rows inflate their own layout and
 * show a label looked up from the account's type id. Taps reach the listener handed to the base
 * adapter.
 */
package com.zalviren.carbon.view.home.pages.me.account.addaccount.adapter

import android.view.View
import android.view.ViewGroup

import com.zalviren.carbon.R
import com.zalviren.carbon.model.entity.Account
import com.zalviren.carbon.provider.helper.AccountHelper
import com.zalviren.carbon.view.home.pages.me.account.base.adapter.AccountListAdapter
import com.zalviren.carbon.view.home.pages.me.account.base.adapter.AccountListViewHolder
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter

class AccountAddAdapter(accountAddItemClickListener: BaseRecyclerAdapter.ItemClickListener<Account>)
    : AccountListAdapter(accountAddItemClickListener) {

    override fun initViewHolder(parent: ViewGroup, viewType: Int): AccountAddViewHolder {
        return AccountAddViewHolder(inflateHolderView(parent, R.layout.item_add_account))
    }

    /**
     * The label depends only on typeId, so no other field of the account is read here.
     */
    override fun getName(account: Account): String {
        return AccountHelper.getVisibleName(account.typeId)
    }

    class AccountAddViewHolder(itemView: View) : AccountListViewHolder(itemView)

}
