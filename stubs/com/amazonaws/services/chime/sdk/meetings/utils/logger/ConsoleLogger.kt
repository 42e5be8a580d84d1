package com.amazonaws.services.chime.sdk.meetings.utils.logger

import android.util.Log

/** Stand-in for the Amazon Chime SDK's Logger (not served; a media device). */
interface Logger {
    fun info(tag: String, msg: String)
    fun error(tag: String, msg: String)
}

/** Stand-in for the Amazon Chime SDK's LogLevel. */
enum class LogLevel(val priority: Int) {
    VERBOSE(0),
    DEBUG(1),
    INFO(2),
    WARN(3),
    ERROR(4),
    OFF(5)
}

/** Stand-in for the Amazon Chime SDK's ConsoleLogger: writes what reaches its level to the Android log. */
class ConsoleLogger @JvmOverloads constructor(var level: LogLevel = LogLevel.WARN) : Logger {
    override fun info(tag: String, msg: String) {
        if (level.priority <= LogLevel.INFO.priority) Log.i(tag, msg)
    }

    override fun error(tag: String, msg: String) {
        if (level.priority <= LogLevel.ERROR.priority) Log.e(tag, msg)
    }
}
