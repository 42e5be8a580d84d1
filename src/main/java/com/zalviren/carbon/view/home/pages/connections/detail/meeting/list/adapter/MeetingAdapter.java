/*
 * Binds each Meeting to a row of R.layout.item_meeting and reports rows that are swiped away. A
 * row shows the date, start and end times in the meeting's own timezone, its name, an optional
 * room line and a note icon. A swipe arrives as two calls: the single-argument onItemDismiss
 * records the meeting at that position before the base class removes it. The two-argument form
 * then asks SwipePolicy whether the swipe is allowed and passes the recorded meeting to the
 * SwipeListener.
 */
package com.zalviren.carbon.view.home.pages.connections.detail.meeting.list.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Meeting;
import com.zalviren.carbon.provider.helper.MeetingHelper;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.utils.DateHelper;
import com.drarerex.frame.provider.utils.TextUtilsFrame;
import com.drarerex.frame.provider.widget.swipe.SwipePolicy;

public class MeetingAdapter extends BaseRecyclerAdapter<Meeting, MeetingViewHolder> {

    /**
     * Meeting captured by the last single-argument dismiss; null when that position was out of
     * range.
     */
    private Meeting dismissed;
    /**
     * Optional receiver of swipe reports; while it is unset, swipes are still allowed or refused
     * but nobody is told.
     */
    private SwipeListener swipeListener;

    public MeetingAdapter(ItemClickListener<Meeting> itemClickListener) {
        super(itemClickListener);
    }

    @Override
    protected MeetingViewHolder initViewHolder(ViewGroup viewGroup, int i) {
        return new MeetingViewHolder(inflateHolderView(viewGroup, R.layout.item_meeting));
    }

    @Override
    public void onBindViewHolder(@NonNull MeetingViewHolder meetingViewHolder, int i) {
        Logger.verbose(TAG, "onBindViewHolder() called with: holder = [" + meetingViewHolder + "], position = [" + i + "]");
        Meeting meeting = itemList.get(i);

        String timezone = meeting.getTimezone();
        long startDate = meeting.getStartTime();
        // The end time is computed by MeetingHelper rather than read from a field, and it is
        // formatted in the same timezone as the start.
        long endDate = MeetingHelper.getMeetingEndTime(meeting);

        meetingViewHolder.textMeetingDate.setText(DateHelper.formatInZone(startDate, "EEE, MMM d", timezone));
        meetingViewHolder.textStartTime.setText(DateHelper.formatInZone(startDate, "h:mm aaa", timezone));
        meetingViewHolder.textEndTime.setText(DateHelper.formatInZone(endDate, "h:mm aaa", timezone));
        meetingViewHolder.textMeetingName.setText(meeting.getName());
        String location = meeting.getLocation();
        // Both branches set visibility and text because holders are recycled; a row reused from a
        // meeting with a room would otherwise keep showing the old room.
        if (TextUtilsFrame.isNotEmpty(location)) {
            meetingViewHolder.textRoomName.setText(location);
            meetingViewHolder.linearRoom.setVisibility(View.VISIBLE);
        } else {
            meetingViewHolder.linearRoom.setVisibility(View.GONE);
            meetingViewHolder.textRoomName.setText("");
        }
        meetingViewHolder.imageNote.setVisibility(TextUtilsFrame.hasText(meeting.getNote()) ? View.VISIBLE : View.GONE);
    }

    public void setSwipeListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    /** The swiped row goes; its meeting is kept for the listener (told next, with the direction). */
    @Override
    public void onItemDismiss(int position) {
        // The lookup runs before super removes the row, since afterwards the position would point
        // at the next item or past the end; an out-of-range position stores null.
        dismissed = position >= 0 && position < itemList.size() ? itemList.get(position) : null;
        super.onItemDismiss(position);
    }

    @Override
    public boolean onItemDismiss(int position, int direction) {
        // The listener is called only when the swipe is allowed and a meeting was captured; the
        // return value reports the permission whether or not anyone was notified.
        boolean canSwipe = SwipePolicy.canSwipe(this, position, direction);
        if (canSwipe && dismissed != null && swipeListener != null) swipeListener.onSwiped(dismissed, direction);
        return canSwipe;
    }

    /** Told of a meeting row swiped away, and in which direction (ItemTouchHelper.START or END). */
    public interface SwipeListener {
        void onSwiped(Meeting meeting, int direction);
    }
}
