package com.zalviren.carbon.model.entity.realtime

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * The local read marker of one board for one user: the last change time already handled.
 * id names the board and the user.
 */
@RealmClass
open class UserBoard : RealmModel {
    @PrimaryKey
    var id: String = ""

    var timestamp: Long = 0
}
