package com.amazonaws.services.chime.sdk.meetings.audiovideo

/** Stand-in for the Amazon Chime SDK's SignalStrength (not served; a media device). */
enum class SignalStrength(val value: Int) {
    None(0),
    Low(1),
    High(2)
}
