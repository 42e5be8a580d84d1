/*
 * Extends the realtime change marker with chat, polling, Q&A and custom-tab switches plus the tab
 * list. Each property has a default so Firebase can build the object without arguments.
 */
package com.zalviren.carbon.model.entity.realtime

import com.google.firebase.database.PropertyName
import com.zalviren.carbon.model.entity.CustomTab

/**
 * The interaction switches of a session and its custom tabs.
 */
open class SessionDetailRealtime : RealTime() {
    @get:PropertyName("is_chat_enabled") @set:PropertyName("is_chat_enabled")
    var isChatEnabled: Boolean = false

    @get:PropertyName("is_polling_enabled") @set:PropertyName("is_polling_enabled")
    var isPollingEnabled: Boolean = false

    @get:PropertyName("is_qa_enabled") @set:PropertyName("is_qa_enabled")
    var isQaEnabled: Boolean = false

    @get:PropertyName("is_custom_tab_enabled") @set:PropertyName("is_custom_tab_enabled")
    var isCustomTabEnabled: Boolean = false

    /**
     * Stays null when the snapshot has no custom_tab_data key.
     */
    @get:PropertyName("custom_tab_data") @set:PropertyName("custom_tab_data")
    var customTabData: List<CustomTab>? = null
}
