/*
 * Holds the views of one meeting row, each bound by ButterKnife to its R.id, and marks the row as
 * swipeable by handing SwipeViewHelper the view that moves.
 */
package com.zalviren.carbon.view.home.pages.connections.detail.meeting.list.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.zalviren.carbon.R;
import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder;
import com.drarerex.frame.provider.widget.swipe.SwipeViewHelper;

public class MeetingViewHolder extends BaseRecyclerViewHolder {

    @BindView(R.id.text_meeting_date)
    public TextView textMeetingDate;
    @BindView(R.id.text_start_time)
    public TextView textStartTime;
    @BindView(R.id.text_end_time)
    public TextView textEndTime;
    @BindView(R.id.text_meeting_name)
    public TextView textMeetingName;
    @BindView(R.id.linear_room)
    public LinearLayout linearRoom;
    @BindView(R.id.text_room_name)
    public TextView textRoomName;
    @BindView(R.id.image_note)
    public ImageView imageNote;

    public MeetingViewHolder(View view) {
        super(view);
    }

    /** A meeting row swipes: to answer or cancel the meeting. */
    @Override
    public boolean isSwipeEnabled() {
        // Returns true for every row, so whether a swipe goes through is decided by the adapter's
        // SwipePolicy check.
        return true;
    }

    @Override
    public View getSwipeView() {
        // The moving view is chosen by SwipeViewHelper from this holder, not by a field here.
        return SwipeViewHelper.getSwipeView(this);
    }
}
