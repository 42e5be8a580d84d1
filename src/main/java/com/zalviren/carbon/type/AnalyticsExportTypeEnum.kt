package com.zalviren.carbon.type

import com.apollographql.apollo.api.EnumValue

/**
 * Type of analytics information to export.
 */
enum class AnalyticsExportTypeEnum(override val rawValue: String) : EnumValue {
  CHATS("CHATS"),

  GAMES("GAMES"),

  ITEM_CONTACTS("ITEM_CONTACTS"),

  METRICS("METRICS"),

  VIDEO("VIDEO"),

  /**
   * Fallback constant for unknown enum values
   */
  UNKNOWN__("UNKNOWN__");

  companion object {
      /**
       * Matching is exact and case-sensitive, and an unrecognised value maps to UNKNOWN__ instead
       * of throwing.
       */
      fun safeValueOf(rawValue: String) = values().find { it.rawValue == rawValue } ?: UNKNOWN__
  }
}
