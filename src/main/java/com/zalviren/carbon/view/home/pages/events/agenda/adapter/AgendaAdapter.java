/*
 * Shows an agenda as one RecyclerView list of Session entries of three kinds: time headers,
 * regular sessions, and meetings stored as sessions with negated ids. The view type picks the
 * holder and the binder, and filterCondition decides per kind what stays visible. Headers follow a
 * single on/off flag, meetings follow the active day, and sessions must match both the active day
 * and the selected tracks. The host sets the filter flags through setters, and the adapter owns a
 * Realm from construction until unbindAdapter.
 */
package com.zalviren.carbon.view.home.pages.events.agenda.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.base.FavoriteSupport;
import com.zalviren.carbon.model.base.TrackFilterAdapterCallback;
import com.zalviren.carbon.model.entity.Meeting;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.Track;
import com.zalviren.carbon.provider.helper.EventHelper;
import com.zalviren.carbon.provider.helper.ListItemHelper;
import com.zalviren.carbon.provider.helper.MeetingHelper;
import com.zalviren.carbon.provider.helper.SessionHelper;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.view.home.pages.connections.detail.meeting.list.adapter.MeetingViewHolder;
import com.zalviren.carbon.view.home.pages.events.session.adapter.SessionAdapter;
import com.zalviren.carbon.view.home.pages.events.session.adapter.SessionViewHolder;
import com.drarerex.frame.model.Day;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder;
import com.drarerex.frame.provider.utils.DateHelper;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.utils.TextUtilsFrame;
import com.drarerex.frame.provider.widget.swipe.SwipePolicy;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class AgendaAdapter extends SessionAdapter implements TrackFilterAdapterCallback<Session, Track> {

    /**
     * Only the tracks left selected, as filled by setTrackList; getTrackList hands out this same
     * list.
     */
    private final ArrayList<Track> trackList = new ArrayList<>();
    /**
     * Opened in the constructor and closed in unbindAdapter; meeting rows and the event type are
     * read through it.
     */
    private final Realm realm;
    private final BaseRecyclerAdapter.ItemClickListener<Session> liveStreamClickListener;
    private final BaseRecyclerAdapter.ItemClickListener<Session> viewRecordingClickListener;
    /**
     * Computed once at construction by comparing the device's default zone id with the given
     * timezone.
     */
    private final boolean isTimezoneDifferent;
    /**
     * Also fixed at construction; together with isTimezoneDifferent it decides whether headers
     * show the second time line.
     */
    private final boolean isNotInPersonEvent;
    /**
     * When false, checkTrackCondition lets every session through, whatever the other two track
     * flags say.
     */
    private boolean isTrackAvailable;
    /**
     * Decides whether sessions with no tracks pass while track filtering is on; it starts true.
     */
    private boolean isNoTrackActive;
    /**
     * When true, track filtering is skipped as if no tracks were available.
     */
    private boolean isSelectAllActive;
    /**
     * Null makes every day pass the day check.
     */
    private Day activeDay;
    /**
     * When false, the day check passes every session and meeting.
     */
    private boolean isDaySelectionActive;
    /**
     * The only condition applied to header rows in filterCondition.
     */
    private boolean isHeaderSelectionActive;

    public AgendaAdapter(BaseRecyclerAdapter.ItemClickListener<Session> itemClickListener, BaseRecyclerAdapter.ItemClickListener<Session> selectionListener, String timezone, boolean actually, BaseRecyclerAdapter.ItemClickListener<Session> liveStreamClickListener, BaseRecyclerAdapter.ItemClickListener<Session> viewRecordingClickListener) {
        super(itemClickListener, selectionListener, timezone, actually);
        // Session clicks
        this.liveStreamClickListener = liveStreamClickListener;
        this.viewRecordingClickListener = viewRecordingClickListener;
        isTrackAvailable = false;
        isNoTrackActive = true;
        isDaySelectionActive = true;
        isHeaderSelectionActive = true;
        realm = Realm.getDefaultInstance();
        isTimezoneDifferent = !DateHelper.getDefaultTimeZoneId().equals(timezone);
        isNotInPersonEvent = EventHelper.isCurrentEventHybridOrVirtual(realm);
    }

    @SuppressWarnings("all")
    @Override
    public int getItemViewType(int position) {
        // Meetings are checked first, so a meeting always gets view type 3 whatever its list item
        // type; other rows use their own list item type, where 2 is a session and 1 a header as
        // the filter treats them.
        Session session = itemList.get(position);
        if (session.isMeeting())
            return 3;
        else
            return session.getListItemType();
    }

    @Override
    protected BaseRecyclerViewHolder initViewHolder(ViewGroup parent, int viewType) {
        // Session rows reuse the parent's holder, hide its date, and wire the live-stream and
        // recording buttons to their own listeners, resolving clicks against itemList.
        if (viewType == 2) {
            BaseRecyclerViewHolder viewHolder = super.initViewHolder(parent, viewType);
            if (viewHolder instanceof SessionViewHolder) {
                SessionViewHolder sessionViewHolder = (SessionViewHolder) viewHolder;
                sessionViewHolder.setDateVisibility(false);
                ListUtils.setItemClickListener(sessionViewHolder.textJoinLiveStream, sessionViewHolder, liveStreamClickListener, itemList);
                ListUtils.setItemClickListener(sessionViewHolder.textViewRecording, sessionViewHolder, viewRecordingClickListener, itemList);
            }
            return viewHolder;
        } else if (viewType == 3) {
            // Meeting rows share the normal session click listener; any type other than 2 or 3
            // gets a VirtualHeaderViewHolder.
            MeetingViewHolder meetingViewHolder = new MeetingViewHolder(inflateHolderView(parent, R.layout.item_meeting));
            ListUtils.setItemClickListener(meetingViewHolder.itemView, meetingViewHolder, sessionItemClickListener, itemList);
            return meetingViewHolder;
        } else
            return new VirtualHeaderViewHolder(inflateHolderView(parent, R.layout.item_header_virtual));
    }

    @Override
    public int getItemCountAsItemType() {
        // Counting is delegated to ListItemHelper over the filtered itemList, not wholeList.
        return ListItemHelper.getItemCountAsItemType(itemList);
    }

    @Override
    public ArrayList<Track> getTrackList() {
        return trackList;
    }

    /**
     * Runs the default check, then the agenda list item check.
     *
     * @param filteredList Filtered list.
     */
    @Override
    protected void checkFilteredList(ArrayList<Session> filteredList) {
        // The base check runs first, then ListItemHelper's agenda pass over the same filtered
        // list.
        super.checkFilteredList(filteredList);
        ListItemHelper.checkFilteredList(filteredList);
    }

    @Override
    protected synchronized boolean filterCondition(Session session, String filterText) {
        // Meetings follow only the day and headers only the header flag. Other sessions need the
        // day check and then the track check, and the track check is skipped once the day fails.
        if (session.isMeeting()) {
            return checkDayCondition(session);
        } else {
            int type = session.getListItemType();
            if (type == 1)
                return checkHeaderCondition(session);
            else
                // First check day condition
                return checkDayCondition(session)
                        // Then check track
                        && checkTrackCondition(session);
        }
    }

    @Override
    @SuppressWarnings("all")
    public void onBindViewHolder(@NonNull BaseRecyclerViewHolder holder, int position) {
        Session session = itemList.get(position);
        if (session.isMeeting()) {
            MeetingViewHolder meetingViewHolder = (MeetingViewHolder) holder;
            // Meetings are listed with negated ids
            Meeting meeting = RealmInteractorImpl.getAndCopyFromRealmById(realm, Meeting.class, session.getId() * -1L);
            if (meeting != null) {
                // Meeting data
                long startTime = meeting.getStartTime();
                long endTime = MeetingHelper.getMeetingEndTime(meeting);
                // Populate data in the fields
                meetingViewHolder.textMeetingDate.setText(DateHelper.formatInZone(startTime, "EEE, MMM d", timezone));
                meetingViewHolder.textStartTime.setText(DateHelper.formatInZone(startTime, "h:mm aaa", timezone));
                meetingViewHolder.textEndTime.setText(DateHelper.formatInZone(endTime, "h:mm aaa", timezone));
                meetingViewHolder.textMeetingName.setText(meeting.getName());
                // Location or room
                String location = meeting.getLocation();
                if (TextUtilsFrame.isNotEmpty(location)) {
                    meetingViewHolder.textRoomName.setText(location);
                    meetingViewHolder.linearRoom.setVisibility(View.VISIBLE);
                } else {
                    meetingViewHolder.linearRoom.setVisibility(View.GONE);
                    // The text is also cleared so a recycled holder shows no room name from an
                    // earlier meeting.
                    meetingViewHolder.textRoomName.setText("");
                }
                // Note
                meetingViewHolder.imageNote.setVisibility(!TextUtilsFrame.hasText(meeting.getNote()) ? View.GONE : View.VISIBLE);
            }
        } else if (session.getListItemType() == 2) {
            // Base binding runs first; the virtual tag and the stream buttons are applied on top
            // of it.
            super.onBindViewHolder(holder, position);
            // For sub views (liveStream, recording)
            if (holder instanceof SessionViewHolder) {
                SessionViewHolder sessionHolder = (SessionViewHolder) holder;
                // Virtual tag
                sessionHolder.viewTagVirtual.setVisibility(!session.isStreamEnabled() ? View.GONE : View.VISIBLE);
                // Check which buttons to show
                SessionHelper.handleStreamButtons(session, sessionHolder.textJoinLiveStream, sessionHolder.textViewRecording);
            }
        } else if (holder instanceof VirtualHeaderViewHolder) {
            long secondTime = session.getStartTime();
            // The header shows the start time in the adapter's timezone. The second line appears
            // only for hybrid or virtual events when the zones differ, and formats
            // DateHelper.toDateTime of the same seconds against this event-zone time.
            DateTime dateTime = DateHelper.toDateTimeFromSeconds(secondTime, timezone);
            VirtualHeaderViewHolder virtualHeaderViewHolder = (VirtualHeaderViewHolder) holder;
            // Local Time header
            virtualHeaderViewHolder.textHeader.setText(DateHelper.formatDateTime(dateTime, "h:mm aaa"));
            // Your Time, Sub title
            if (isNotInPersonEvent && isTimezoneDifferent) {
                virtualHeaderViewHolder.textYourTime.setText(DateHelper.formatDateWithDayOffset(DateHelper.toDateTime(secondTime), dateTime, "h:mm aaa"));
                virtualHeaderViewHolder.holderYourTime.setVisibility(View.VISIBLE);
            } else
                virtualHeaderViewHolder.holderYourTime.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isFavoriteEnabled() {
        // Favorite state and swipe permission are delegated to FavoriteSupport and SwipePolicy,
        // with this adapter passed as the argument.
        return FavoriteSupport.isFavoriteEnabled(this);
    }

    @Override
    public void setFavoriteEnabled(boolean isFavoriteEnabled) {
        FavoriteSupport.setFavoriteEnabled(this, isFavoriteEnabled);
    }

    @Override
    public boolean onItemDismiss(int position, int direction) {
        return SwipePolicy.canSwipe(this, position, direction);
    }

    @Override
    public ArrayList<Session> getItemList() {
        // Hands out the filtered list itself rather than a copy; getWholeItemList likewise returns
        // the unfiltered backing list.
        return itemList;
    }

    @Override
    public ArrayList<Session> getWholeItemList() {
        return wholeList;
    }

    @Override
    public boolean isTrackAvailable() {
        return isTrackAvailable;
    }

    @Override
    public void setTrackAvailable(boolean trackAvailable) {
        this.isTrackAvailable = trackAvailable;
    }

    @Override
    public boolean isNoTrackActive() {
        return isNoTrackActive;
    }

    @Override
    public void setNoTrackActive(boolean noTrackActive) {
        this.isNoTrackActive = noTrackActive;
    }

    @Override
    public boolean isSelectAllActive() {
        return isSelectAllActive;
    }

    @Override
    public void setSelectAllActive(boolean selectAllActive) {
        this.isSelectAllActive = selectAllActive;
    }

    /**
     * Checks whether the session matches the selected tracks.
     *
     * @param session Session object.
     * @return True or False.
     */
    @Override
    public boolean checkTrackCondition(Session session) {
        // Example: with tracks available and select-all off, a session tagged with any track in
        // trackList passes, matched through contains and Track.equals. One tagged only with
        // deselected tracks fails, and an untagged one passes only if isNoTrackActive.
        if (isTrackAvailable && !isSelectAllActive) {
            // Get the tracks of this session
            List<Track> sessionTrackList = session.getTracks();
            if (ListUtils.isEmptyCollection(sessionTrackList))
                return isNoTrackActive;
            else {
                // Check if any match
                for (Track track : sessionTrackList) {
                    if (trackList.contains(track))
                        return true;
                }
                return false; // Else false
            }
        } else
            return true; // If not available, obviously true
    }

    @Override
    public void setTrackList(ArrayList<Track> trackList) {
        // Populate track list
        this.trackList.clear();
        // Rebuilds trackList from scratch, keeping only tracks whose isNotSelected() is false;
        // null input leaves it empty.
        if (trackList != null) {
            for (int i = 0, size = trackList.size(); i < size; i++) {
                Track track = trackList.get(i);
                if (!track.isNotSelected())
                    this.trackList.add(track);
            }
        }
    }

    private boolean checkDayCondition(Session session) {
        // The session start becomes a Day in the adapter's timezone before comparison, so days are
        // judged in that zone rather than the device's.
        return !isDaySelectionActive
                || inSameDay(activeDay, new Day(DateHelper.toDateTimeFromSeconds(session.getStartTime(), timezone)));
    }

    @SuppressWarnings("all")
    private boolean inSameDay(Day day1, Day day2) {
        if (day1 == null || day2 == null) return true; // If null, means all days
        else return DateHelper.isSameDay(day1, day2);
    }

    @SuppressWarnings("all")
    private boolean checkHeaderCondition(Session session) {
        // The session is ignored, so every header row shares this one flag.
        return isHeaderSelectionActive;
    }

    public void setActiveDay(Day activeDay) {
        // Storing the day does not refilter the list by itself.
        this.activeDay = activeDay;
    }

    public Day getActiveDay() {
        return activeDay;
    }

    public void setDaySelectionActive(boolean selectionActive) {
        this.isDaySelectionActive = selectionActive;
    }

    public boolean isDaySelectionActive() {
        return isDaySelectionActive;
    }

    public void setHeaderSelectionActive(boolean active) {
        this.isHeaderSelectionActive = active;
    }

    public boolean isHeaderSelectionActive() {
        return isHeaderSelectionActive;
    }

    @Override
    public void unbindAdapter() {
        // The base unbind runs before the Realm is closed.
        super.unbindAdapter();
        // Close the realm instance
        RealmInteractorImpl.closeRealmInstance(realm);
    }

}
