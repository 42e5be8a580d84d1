/*
 * Realtime update that carries poll results, starting as an empty list.
 */
package com.zalviren.carbon.model.entity.realtime

import com.zalviren.carbon.model.entity.PollResult

open class PollResultRealtime : RealTime() {
    var results: ArrayList<PollResult> = ArrayList()
}
