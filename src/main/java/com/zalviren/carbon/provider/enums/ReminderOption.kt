package com.zalviren.carbon.provider.enums

/**
 * Minutes before a session start at which its reminder fires. NO_REMINDER is sent to the backend
 * unchanged and stored as a reminder time of 0, meaning no reminder.
 */
enum class ReminderOption(val value: Int) {
    FIFTEEN_MIN(15),
    THIRTY_MIN(30),
    SIXTY_MIN(60),
    NO_REMINDER(0)
}
