/*
 * Persists a video room participant in Realm and also serves as an AttendeeItem list row, storing
 * only its own id and a user id. The user is looked up on every getUser call and falls back to an
 * unknown user for that id. isFriend, isPending and isSourceMyself each resolve the connection
 * again through that user, so each read repeats both lookups. Equality and hashing depend on id
 * alone.
 */
package com.zalviren.carbon.model.entity

import com.zalviren.carbon.provider.helper.ConnectionHelper
import com.zalviren.carbon.provider.helper.UserHelper
import com.google.gson.annotations.SerializedName
import io.realm.RealmModel
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class VideoRoomParticipant(
    @Ignore
    var isMoreHolder: Boolean = false
) : RealmModel, AttendeeItem {

    @PrimaryKey
    private var id: Long

    @Ignore
    override var isSelected: Boolean = false

    @Ignore
    override var isSelectionActive: Boolean = false

    @SerializedName("picture_url")
    var pictureUrl: String? = null

    @SerializedName("user_id")
    var userId: Long

    /**
     * Always reports 2; the setter throws away any value assigned to it.
     */
    override var listItemType: Int
        get() = 2
        set(value) = Unit

    /**
     * This flag and the two below are false whenever no connection exists for the user.
     */
    override val isFriend: Boolean
        get() = connection.let { it != null && it.isFriend }

    override val isPending: Boolean
        get() = connection.let { it != null && it.isPending }

    override val isSourceMyself: Boolean
        get() = connection.let { it != null && it.isSourceMyself }

    /**
     * Builds a new empty list on every read.
     */
    override val badges: List<Badge>
        get() = ArrayList()

    override fun getId(): Long {
        return id
    }

    // The participant id doubles as the user id.
    fun setId(id: Long) {
        this.id = id
        this.userId = id
    }

    override fun getUser(): User =
        UserHelper.getUser(userId) ?: User.getUnknownUser(userId)

    override fun setUser(user: User) {
        userId = user?.id ?: -1L
    }

    private val connection: Connection?
        get() = ConnectionHelper.getConnectionByUser(getUser())

    override fun equals(other: Any?): Boolean {
        // Matches any AttendeeItem with the same id, even one of another class, and hashCode uses
        // the same id so equal items hash alike.
        return if (other is AttendeeItem) {
            id == other.getId()
        } else super.equals(other)
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Both ids start at -1 until setId or setUser assigns them.
     */
    init {
        this.id = -1L
        this.userId = -1L
    }

}
