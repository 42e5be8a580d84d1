/*
 * Marks the member list screen as an attendee-list view whose rows are AttendeeItem entries.
 */
package com.zalviren.carbon.view.home.pages.chatkit.message.detail.members;

import com.zalviren.carbon.model.entity.AttendeeItem;
import com.zalviren.carbon.view.home.pages.events.attendeelist.base.BaseAttendeeListView;

public interface MemberListView extends BaseAttendeeListView<AttendeeItem> {
}
