/*
 * Event carrying the full participant list as an ArrayList of AttendeeItem.
 */
package com.zalviren.carbon.model.event

import com.zalviren.carbon.model.entity.AttendeeItem

class UpdateVideoRoomParticipantListEvent(val participantList: ArrayList<AttendeeItem>)
