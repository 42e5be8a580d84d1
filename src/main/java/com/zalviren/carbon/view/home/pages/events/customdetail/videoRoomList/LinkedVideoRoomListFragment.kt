/*
 * Builder.build sets the event id, component name and room list on the new fragment, and
 * willSaveVariables restores them after recreation. The adapter is created over that room list. A
 * room tap is tracked and then passed to presenter.openVideoChat. The presenter calls
 * saveBanNotification to record when a removal arrived, and onResume hands that time to
 * checkBanned once and then clears it.
 */
package com.zalviren.carbon.view.home.pages.events.customdetail.videoRoomList

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalviren.carbon.R
import com.zalviren.carbon.core.CarbonApp
import com.zalviren.carbon.dagger.controller.home.videochat.VideoChatModule
import com.zalviren.carbon.model.entity.VideoRoom
import com.zalviren.carbon.view.home.HomeActivity
import com.zalviren.carbon.view.home.pages.events.customdetail.CustomDetailToolbarFragment
import com.zalviren.carbon.view.home.pages.events.customdetail.videoRoomList.adapter.LinkedVideoRoomListAdapter
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter
import com.drarerex.frame.provider.utils.DateHelper
import com.drarerex.frame.view.fragment.list.BaseListFragment
import com.drarerex.frame.model.VariableHolder
import com.drarerex.frame.provider.widget.OnAsyncSetter
import java.util.ArrayList
import javax.inject.Inject

/**
 * A component's video rooms under its name; tapping a room joins it. A removal from a room that
 * arrives meanwhile is told when the list shows again.
 */
class LinkedVideoRoomListFragment :
        BaseListFragment<VideoRoom, RecyclerView, LinkedVideoRoomListAdapter, LinkedVideoRoomListView, LinkedVideoRoomListPresenter>(),
        LinkedVideoRoomListView {

    @Inject
    internal lateinit var presenterLinkedVideoRoomList: LinkedVideoRoomListPresenter

    /**
     * -1 when the builder was given no event id; getEventId hands it to the presenter.
     */
    private var eventId = -1L
    private var componentName = ""
    /**
     * Handed whole to the adapter when initRecyclerAdapter creates it.
     */
    private var videoRoomList = ArrayList<VideoRoom>()

    /** When the last removal from a room arrived, 0 for none. */
    private var banTimestamp = 0L

    override fun initDagger() {
        super.initDagger()
        // The presenter is injected from a video chat subcomponent of the home controller
        // component.
        HomeActivity.getHomeControllerComponent().createVideoChatSubComponent(VideoChatModule()).inject(this)
    }

    override fun initLayoutId(): Int = R.layout.fragment_linked_video_room_list

    override fun initPresenter(): LinkedVideoRoomListPresenter = presenterLinkedVideoRoomList

    override fun initBaseView(): LinkedVideoRoomListView = this

    override fun initRecyclerView(): RecyclerView = requireView().findViewById(R.id.recyclerVideoRoomList)

    override fun initRecyclerAdapter(): LinkedVideoRoomListAdapter =
            LinkedVideoRoomListAdapter(videoRoomList, object : BaseRecyclerAdapter.ItemClickListener<VideoRoom> {
                override fun onItemClicked(item: VideoRoom) {
                    // The as? cast yields null when the parent is not a
                    // CustomDetailToolbarFragment or has no item, so the click is then tracked
                    // with a null item id; the chat still opens.
                    CarbonApp.getInstance().appComponent.carbonTelemetryListener()
                            .trackInternalLinkClick(null, (parentFragment as? CustomDetailToolbarFragment)?.item?.id, item)
                    presenter.openVideoChat(item)
                }
            })

    /** The rooms are given whole, so there is no more to load. */
    override fun initEndlessScrollListener() = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set after the base call, which has created the view; the title is empty when the builder
        // was given no name.
        view.findViewById<TextView>(R.id.textVideoRoomListTitle).text = componentName
    }

    override fun onResume() {
        super.onResume()
        // A removal recorded while another screen was on top, at time T, leads on return to
        // checkBanned(T), and the reset to 0 keeps the next resume from checking it again.
        if (banTimestamp > 0) {
            presenter.checkBanned(banTimestamp)
            banTimestamp = 0
        }
    }

    override fun getEventId(): Long = eventId

    override fun saveBanNotification() {
        // Overwrites any earlier time not yet checked, so only the latest removal is checked on
        // resume.
        banTimestamp = DateHelper.currentTimeMillis()
    }

    /** What the builder set comes back when the system recreates this screen. */
    override fun willSaveVariables(): MutableList<VariableHolder> = super.willSaveVariables().apply {
        add(VariableHolder(eventId, OnAsyncSetter { eventId = it as Long }))
        add(VariableHolder(componentName, OnAsyncSetter { componentName = it as String }))
        // The cast is unchecked, so the restored value is trusted to be the list saved above.
        add(VariableHolder(videoRoomList, OnAsyncSetter { videoRoomList = it as ArrayList<VideoRoom> }))
    }

    /**
     * The defaults match the fragment's own, so options left unset keep the fragment at -1, an
     * empty name and no rooms.
     */
    class Builder : CoreBuilder<Builder, LinkedVideoRoomListFragment>() {
        private var eventId = -1L
        private var componentName = ""
        private var videoRoomList = ArrayList<VideoRoom>()

        fun eventId(eventId: Long) = apply { this.eventId = eventId }
        fun componentName(componentName: String) = apply { this.componentName = componentName }
        fun videoRoomList(videoRoomList: ArrayList<VideoRoom>) = apply { this.videoRoomList = videoRoomList }

        override fun initClass(): Class<LinkedVideoRoomListFragment> = LinkedVideoRoomListFragment::class.java

        /**
         * The values are set on the instance that super.build creates from initClass.
         */
        override fun build(): LinkedVideoRoomListFragment = super.build().also {
            it.eventId = eventId
            it.componentName = componentName
            it.videoRoomList = videoRoomList
        }
    }
}
