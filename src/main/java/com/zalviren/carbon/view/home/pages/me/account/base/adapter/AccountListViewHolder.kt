/*
 * Row holder for account lists; it finds the name TextView once, when the holder is created, so
 * binding only sets its text.
 */
package com.zalviren.carbon.view.home.pages.me.account.base.adapter

import android.view.View
import android.widget.TextView

import com.zalviren.carbon.R
import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder

open class AccountListViewHolder(itemView: View) : BaseRecyclerViewHolder(itemView) {
    val textName: TextView = itemView.findViewById(R.id.text_account_name)
}
