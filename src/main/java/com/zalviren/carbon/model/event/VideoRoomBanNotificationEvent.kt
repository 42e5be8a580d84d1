/*
 * Event with no fields, so its type alone carries the signal.
 */
package com.zalviren.carbon.model.event

class VideoRoomBanNotificationEvent
