package com.zalviren.carbon.provider.enums

/**
 * Component type ids as the backend sends them in Component.typeId.
 */
object ComponentType {
    const val ATTENDEES = 3
}
