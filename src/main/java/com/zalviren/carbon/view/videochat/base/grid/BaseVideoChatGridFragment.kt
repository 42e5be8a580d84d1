/*
 * Keeps a GridLayout of tile fragments in step with the participant lists the presenter sends. The
 * presenter joins the meeting once the view exists and calls fillParticipantList on every change.
 * That method drops the tiles of attendees who left, adds a container and a tile fragment for each
 * new attendee, and moves the rest into place. The Builder's build sets the meeting configuration
 * and the grid owner on the new instance.
 */
package com.zalviren.carbon.view.videochat.base.grid

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.gl.EglVideoRenderView
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.zalviren.carbon.R
import com.zalviren.carbon.model.entity.VideoChatParticipant
import com.zalviren.carbon.view.videochat.base.BaseVideoChatFragment
import com.zalviren.carbon.view.videochat.base.grid.tile.BaseVideoChatTileFragment
import com.drarerex.frame.view.fragment.BaseFragment

/**
 * The call's video grid: a tile per participant, two to a row, in the order the presenter gives.
 * The hosting call screen (the grid owner) hears of each new participant list.
 */
abstract class BaseVideoChatGridFragment<RenderViewT : EglVideoRenderView> :
        BaseFragment<BaseVideoChatGridFragmentView, BaseVideoChatGridPresenter>(), BaseVideoChatGridFragmentView {

    /**
     * Set only by Builder.build; the presenter reads it through getMeetingConfiguration when it
     * joins.
     */
    private lateinit var meetingConfiguration: MeetingSessionConfiguration
    private var videoChatGridOwner: BaseVideoChatFragment<*, *>? = null
    private lateinit var gridVideoChat: GridLayout

    /** The tile container of each shown participant, by attendee id. */
    private val tileContainers = LinkedHashMap<String?, FrameLayout>()

    /**
     * Subclasses make the tile for one participant; it is built once per attendee, into that
     * attendee's container.
     */
    abstract fun buildFragment(participant: VideoChatParticipant): BaseVideoChatTileFragment<RenderViewT>

    override fun initLayoutId(): Int = R.layout.fragment_video_chat_grid

    override fun initBaseView(): BaseVideoChatGridFragmentView = this

    override fun getMeetingConfiguration(): MeetingSessionConfiguration = meetingConfiguration

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        gridVideoChat = view.findViewById(R.id.gridVideoChat)
        // The grid is looked up before the presenter starts the meeting, because the meeting's
        // events fill the grid.
        presenter.initItemList()
    }

    override fun fillParticipantList(participantList: List<VideoChatParticipant>) {
        val shownIds = participantList.map { it.attendeeId }
        // filter copies the stale keys into a new list, so removing from the map inside forEach is
        // allowed. The !! holds because each key was just read from the map.
        tileContainers.keys.filter { it !in shownIds }.forEach { attendeeId ->
            val container = tileContainers.remove(attendeeId)!!
            // The tile fragment is removed before its container view and is found by the
            // container's id.
            childFragmentManager.findFragmentById(container.id)?.let {
                childFragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss()
            }
            gridVideoChat.removeView(container)
        }
        // The screen width is split by the grid's columns. For example, with 1080 px and 2 columns
        // a cell is 540 px wide and 540 * 4 / 3 = 720 px high, a portrait 3:4 cell.
        val cellWidth = resources.displayMetrics.widthPixels / gridVideoChat.columnCount
        participantList.forEachIndexed { index, participant ->
            val container = tileContainers[participant.attendeeId]
            if (container == null) {
                // The size is set only when the tile is first made, so a participant keeps its
                // cell size for as long as it stays in the grid.
                participant.cellWidth = cellWidth
                participant.cellHeight = cellWidth * 4 / 3
                // A freshly generated id lets the fragment manager place the tile in this
                // container and find it again on removal.
                val newContainer = FrameLayout(requireContext()).apply { id = View.generateViewId() }
                tileContainers[participant.attendeeId] = newContainer
                // Inserting at index puts the tile in its list position. Earlier children are
                // already in order, because the loop runs front to back.
                gridVideoChat.addView(newContainer, index, GridLayout.LayoutParams().apply {
                    width = participant.cellWidth
                    height = participant.cellHeight
                })
                // commitNow attaches the tile at once, and AllowingStateLoss lets it run after
                // state is saved, when meeting events may still arrive.
                childFragmentManager.beginTransaction()
                        .add(newContainer.id, buildFragment(participant))
                        .commitNowAllowingStateLoss()
            } else if (gridVideoChat.indexOfChild(container) != index) {
                // A remaining tile that is out of place is pulled out and put back at its index,
                // keeping its fragment and size.
                gridVideoChat.removeView(container)
                gridVideoChat.addView(container, index)
            }
        }
        // The owner hears the full list every time, even when the grid did not change.
        videoChatGridOwner?.onParticipantListUpdated(participantList)
    }

    abstract class Builder<F : BaseVideoChatGridFragment<*>> : CoreBuilder<Builder<F>, F>() {

        private lateinit var meetingConfiguration: MeetingSessionConfiguration
        private var videoChatGridOwner: BaseVideoChatFragment<*, *>? = null

        fun meetingConfiguration(meetingConfiguration: MeetingSessionConfiguration): Builder<F> {
            this.meetingConfiguration = meetingConfiguration
            return this
        }

        fun videoChatGridOwner(videoChatGridOwner: BaseVideoChatFragment<*, *>): Builder<F> {
            this.videoChatGridOwner = videoChatGridOwner
            return this
        }

        /**
         * meetingConfiguration(...) must be called before build, or reading the lateinit throws.
         * The owner may be left null, and then no one hears of list changes.
         */
        override fun build(): F {
            return super.build().also {
                it.meetingConfiguration = meetingConfiguration
                it.videoChatGridOwner = videoChatGridOwner
            }
        }
    }
}
