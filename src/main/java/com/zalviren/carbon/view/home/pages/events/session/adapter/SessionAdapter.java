/*
 * Binds one list of Session objects in which each item's list item type picks the row kind, so
 * headers are Session objects too. initViewHolder attaches the click listeners once per created
 * holder, passing the holder and itemList. onBindViewHolder formats every time in the given zone.
 * filterCondition decides which items survive filtering, and getItemCountAsItemType counts only
 * the session rows.
 */
package com.zalviren.carbon.view.home.pages.events.session.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.provider.helper.SessionHelper;
import com.zalviren.carbon.view.home.pages.events.agenda.adapter.HeaderViewHolder;
import com.drarerex.frame.provider.adapter.BaseFilterRecyclerAdapter;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder;
import com.drarerex.frame.provider.utils.DateHelper;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.utils.TextUtilsFrame;

/**
 * Sessions (list item type 2) under time headers (type 1), shown in the event's timezone. A tap
 * on a row goes to the item click listener, a tap on its join toggle to the selection listener.
 */
public class SessionAdapter extends BaseFilterRecyclerAdapter<Session, BaseRecyclerViewHolder> {

    /**
     * Kept apart from the base listener so that initViewHolder can attach it to each session row.
     */
    protected final BaseRecyclerAdapter.ItemClickListener<Session> sessionItemClickListener;
    protected final BaseRecyclerAdapter.ItemClickListener<Session> selectionListener;
    /**
     * Zone id passed to DateHelper.formatInZone for every date and time the adapter shows.
     */
    protected final String timezone;

    public SessionAdapter(BaseRecyclerAdapter.ItemClickListener<Session> itemClickListener, BaseRecyclerAdapter.ItemClickListener<Session> selectionListener, String timezone, boolean actually) {
        super(itemClickListener);
        this.sessionItemClickListener = itemClickListener;
        this.selectionListener = selectionListener;
        this.timezone = timezone;
    }

    @Override
    public int getItemViewType(int position) {
        // The row kind is read straight from the item's own list item type.
        return itemList.get(position).getListItemType();
    }

    @Override
    protected BaseRecyclerViewHolder initViewHolder(ViewGroup parent, int viewType) {
        // Every type other than the session type falls back to a header holder.
        if (viewType != 2)
            return new HeaderViewHolder(inflateHolderView(parent, R.layout.item_header_virtual));
        SessionViewHolder holder = new SessionViewHolder(inflateHolderView(parent, R.layout.item_session));
        // Listeners are attached when a holder is created, not on each bind, so recycled holders
        // keep them.
        ListUtils.setItemClickListener(holder.itemView, holder, sessionItemClickListener, itemList);
        ListUtils.setItemClickListener(holder.textSessionJoin, holder, selectionListener, itemList);
        return holder;
    }

    /**
     * Number of sessions, headers left out.
     */
    public int getItemCountAsItemType() {
        int count = 0;
        for (Session session : itemList)
            if (session.getListItemType() == 2) count++;
        return count;
    }

    @Override
    protected boolean filterCondition(Session session, String filterText) {
        // An item passes in three cases. An empty filter passes everything. Any non-session row
        // passes, so headers stay. A session passes if its name contains the filter, ignoring
        // case; for example, filter "key" matches "Keynote". String.valueOf turns a null name into
        // the text "null" instead of throwing.
        return !TextUtilsFrame.isNotEmpty(filterText) || session.getListItemType() != 2
                || String.valueOf(session.getName()).toLowerCase().contains(filterText.toLowerCase());
    }

    @Override
    public void onBindViewHolder(@NonNull BaseRecyclerViewHolder holder, int position) {
        // Both row kinds read the Session at this position. A header shows only that item's start
        // time, in the same zone.
        Session session = itemList.get(position);
        if (holder instanceof SessionViewHolder) {
            SessionViewHolder sessionHolder = (SessionViewHolder) holder;
            // The date pattern gives weekday, month and day. The time line joins the start and end
            // times in "h:mm aaa" form with " - ". All of them use timezone, not the device zone.
            sessionHolder.textSessionDate.setText(DateHelper.formatInZone(session.getStartTime(), "EEE, MMM d", timezone));
            sessionHolder.textSessionTime.setText(DateHelper.formatInZone(session.getStartTime(), "h:mm aaa", timezone)
                    + " - " + DateHelper.formatInZone(session.getEndTime(), "h:mm aaa", timezone));
            sessionHolder.textSessionName.setText(session.getName());
            // For a session SessionHelper reports as joined, the toggle shows the leave text;
            // otherwise it shows the join text.
            sessionHolder.textSessionJoin.setText(SessionHelper.isJoined(session) ? R.string.session_leave : R.string.session_join);
        } else if (holder instanceof HeaderViewHolder)
            ((HeaderViewHolder) holder).textHeader.setText(DateHelper.formatInZone(session.getStartTime(), "h:mm aaa", timezone));
    }
}
