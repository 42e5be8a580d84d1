/*
 * Shows an event's group chat as a toolbar fragment. A Builder stores the component, session,
 * stream, item and video room ids and derives the event and the user's own attendee from the
 * component. onViewCreated checks those ids, wires the message list, the input and the
 * scroll-to-bottom button, and then asks the presenter to start the chat. The presenter sends
 * results back through the GroupChatView methods, which post adapter changes to the UI thread and
 * decide whether to follow the newest message. Scrolling up to the first row requests older
 * messages, and tapping a message leads to a user dialog whose click runs checkAction to pick a
 * connection action.
 */
package com.zalviren.carbon.view.event.groupchat

import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import com.zalviren.carbon.R
import com.zalviren.carbon.core.CarbonApp
import com.zalviren.carbon.dagger.controller.home.events.groupchat.GroupChatModule
import com.zalviren.carbon.dagger.controller.home.events.groupchat.GroupChatSubComponent
import com.zalviren.carbon.dagger.controller.home.events.landing.EventLandingSubComponent
import com.zalviren.carbon.model.entity.Attendee
import com.zalviren.carbon.model.entity.GroupChatMessage
import com.zalviren.carbon.model.entity.User
import com.zalviren.carbon.provider.helper.AttendeeHelper
import com.zalviren.carbon.provider.helper.ComponentHelper
import com.zalviren.carbon.provider.helper.EventHelper
import com.zalviren.carbon.provider.manager.session.SessionManager
import com.zalviren.carbon.view.event.groupchat.adapter.GroupChatAdapter
import com.zalviren.carbon.view.home.HomeActivity
import com.zalviren.carbon.view.home.pages.connections.detail.ConnectionDetailToolbarFragment
import com.zalviren.carbon.view.home.pages.events.attendee.dialog.UserDialogFragment
import com.zalviren.carbon.view.home.pages.events.landing.EventLandingFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.drarerex.frame.extension.hide
import com.drarerex.frame.extension.show
import com.drarerex.frame.model.VariableHolder
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter
import com.drarerex.frame.provider.builder.AlertDialogBuilder
import com.drarerex.frame.provider.helper.Logger
import com.drarerex.frame.provider.helper.ResourceHelper
import com.drarerex.frame.provider.utils.KeyboardUtils
import com.drarerex.frame.provider.utils.NetworkUtil
import com.drarerex.frame.provider.utils.TextUtilsFrame
import com.drarerex.frame.provider.widget.OnAsyncSetter
import com.drarerex.frame.view.fragment.BaseFragment
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragment
import com.drarerex.frame.view.helper.MultiStateFrameLayout
import com.stfalcon.chatkit.messages.CountedMessageInput
import com.stfalcon.chatkit.view.ChatKitEditText
import javax.inject.Inject

class GroupChatToolbarFragment : BaseToolbarFragment<GroupChatView, GroupChatPresenter>(), GroupChatView {

    /**
     * Set by the Builder. When it was not set, for example after the fragment is recreated, the
     * getter takes the one held by EventLandingFragment and caches it in the field.
     */
    private var eventLandingSubComponent: EventLandingSubComponent? = null
        get() {
            if (field == null) {
                field = EventLandingFragment.getEventLandingSubComponent()
            }
            return field!!
        }

    /**
     * Created on first read from the landing subcomponent with a new GroupChatModule and reused
     * after that. The call in initDagger is therefore where both subcomponents are first resolved.
     */
    private var groupChatSubComponent: GroupChatSubComponent? = null
        get() {
            if (field == null) {
                field = eventLandingSubComponent!!.createGroupChatSubComponent(GroupChatModule())
            }
            return field!!
        }

    /**
     * Filled by groupChatSubComponent.inject in initDagger. initPresenter returns it, so injection
     * must happen before the presenter is first requested, or the lateinit read throws.
     */
    @Inject
    lateinit var presenterGroupChat: GroupChatPresenter

    @BindView(R.id.multiStateFrameLayoutGroupChat)
    lateinit var multiStateFrameLayoutGroupChat: MultiStateFrameLayout

    @BindView(5455)
    lateinit var messageInput: ChatKitEditText

    private lateinit var groupChatAdapter: GroupChatAdapter

    /**
     * Set only by Builder.build or restored through willSaveVariables. eventId and componentId
     * must both be positive for the chat to open; the others are passed straight to initChat and
     * may stay null.
     */
    private var eventId: Long? = null
    private var componentId: Long? = null
    private var sessionId: Long? = null
    private var liveStreamId: Long? = null
    private var itemId: Long? = null
    private var videoRoomId: Long? = null
    private var videoRoomName: String? = null

    /**
     * Created in onViewCreated. Methods that reach it through ?.run do nothing before the view
     * exists or when the ids were rejected.
     */
    private var layoutManager: LinearLayoutManager? = null
    /**
     * The user's own attendee id for this event, looked up in build and handed to the adapter.
     */
    private var userAttendeeId: Long? = null

    protected override fun initPresenter(): GroupChatPresenter {
        return presenterGroupChat
    }

    protected override fun initDagger() {
        super.initDagger()
        groupChatSubComponent!!.inject(this)
    }

    protected override fun initBaseView(): GroupChatToolbarFragment {
        return this
    }

    protected override fun initLayoutId(): Int {
        return R.layout.fragment_group_chat
    }

    protected override fun initMultiStateLayout(): MultiStateFrameLayout? {
        return multiStateFrameLayoutGroupChat
    }

    protected override fun initToolbarTitle(): String {
        return ResourceHelper.getStringById(R.string.amazon_player_chat)
    }

    protected override fun initNavigationIconRes(): Int {
        // A back arrow when hosted by GroupChatActivity, a close icon in any other host.
        return if (baseActivity is GroupChatActivity) {
            R.drawable.ic_arrow_back
        } else {
            R.drawable.ic_close
        }
    }

    override fun onDestroyView() {
        // The keyboard opened for the message input is hidden before the view is torn down.
        KeyboardUtils.hideKeyboard(baseActivity)
        super.onDestroyView()
    }

    override fun onNavigationClick() {
        super.onNavigationClick()
        activityBackPress()
    }

    override fun onRetry() {
        super.onRetry()
        // Restarts the chat with the same arguments onViewCreated uses, but only when both
        // required ids are set; otherwise retry adds nothing to the base behaviour.
        if (eventId != null && componentId != null) {
            presenter.initChat(eventId!!, componentId!!, sessionId, liveStreamId, itemId, videoRoomId, videoRoomName)
        }
    }

    @Synchronized
    override fun addItems(addedItems: ArrayList<GroupChatMessage>, isNewMessage: Boolean, forceScrollToBottom: Boolean, isOrderNeeded: Boolean) {

        // Every adapter change is posted to the UI thread, so this method may be called from any
        // thread. An exception is logged and that change is dropped.
        baseActivity.runOnUiThread {
            try {
                groupChatAdapter.run {
                    var shouldScroll = false

                    if (isNewMessage) {
                        // Decided before the items are added, because the check must see the list
                        // as the user was viewing it. Example: with 20 rows and row 19 fully
                        // visible the distance is 0, so a new message scrolls; with row 16 as the
                        // last visible row the distance is 3, so only the button state is
                        // refreshed.
                        if (forceScrollToBottom || isLastItemCompletelyVisible()) {
                            shouldScroll = true
                        }

                        addItems(addedItems)

                        Logger.d(TAG, "addItems() called with: addedItems = $addedItems, isNewMessage = $isNewMessage, forceScrollToBottom = $forceScrollToBottom, isOrderNeeded = $isOrderNeeded, shouldScroll = $shouldScroll")

                        if (shouldScroll) {
                            scrollToBottom()
                        } else {
                            refreshBottomScrollButtonState()
                        }
                    } else {
                        // Batches that are not new go to the start of the list, with no scroll and
                        // no button change.
                        addItemsToStart(addedItems)
                    }

                    // When asked, the whole adapter list, not only the new batch, is reversed on a
                    // copy and swapped in, so the first row becomes the last.
                    if (isOrderNeeded) {
                        val copyList = itemList
                        val list = ArrayList(copyList)
                        list.reverse()
                        swapItems(list)
                    }

                    // The content state is shown after any addition, even an empty batch.
                    onContentState()
                }
            } catch (ex: Exception) {
                Log.e(TAG, "addItems: ", ex)
            }
        }
    }

    override fun updateItems(updatedItems: ArrayList<GroupChatMessage>) {

        baseActivity.runOnUiThread {
            try {
                groupChatAdapter.run {
                    // Membership is checked on a copy, so only messages already in the list (by
                    // equals) go to updateItem. Unknown messages are ignored rather than added.
                    val copyList = itemList
                    val list = ArrayList(copyList)

                    for (messages in updatedItems) {
                        if (list.contains(messages)) {
                            updateItem(messages)
                        }
                    }

                    onContentState()
                }
            } catch (ex: Exception) {
                Log.e(TAG, "updateItems: ", ex)
            }
        }
    }

    @Synchronized
    override fun deleteItemsWithId(deletedItemIds: ArrayList<String>) {

        baseActivity.runOnUiThread {
            try {
                groupChatAdapter.run {
                    val copyList = itemList
                    // The loop runs over a copy because removeItem changes the adapter's own list.
                    // Each message whose id is in deletedItemIds is removed once, even if that id
                    // appears twice.
                    val list = ArrayList(copyList)

                    for (messages in list) {
                        if (deletedItemIds.contains(messages.id)) {
                            removeItem(messages)
                        }
                    }

                    val currentElementCount = itemCount
                    // Only an empty result switches to the no-data state; a partial deletion keeps
                    // the current state.
                    if (currentElementCount <= 0) {
                        onNoDataState()
                    }
                }
            } catch (ex: Exception) {
                Log.e(TAG, "deleteItemsWithId: ", ex)
            }
        }

    }

    @Synchronized
    override fun scrollToBottom() {
        // The newest message is the last row, because the layout manager is not reversed.
        val bottomPosition = groupChatAdapter.itemCount - 1

        layoutManager?.run {
            scrollToPositionWithOffset(bottomPosition, 0)
            // The button is hidden outright instead of through the visibility check, which would
            // still read the positions from before the scroll is laid out.
            refreshBottomScrollButtonState(true)
        }
    }

    override fun notifyAdapter() {
        try {
            groupChatAdapter.postNotifyDataSetChanged()
        } catch (ex: Exception) {
            Logger.e(TAG, "notifyAdapter: ", ex)
        }
    }

    override fun openUserDialog(eventId: Long, attendee: Attendee) {
        // Records a profile view, then opens the user dialog. Choosing the user there runs
        // checkAction with this event and attendee.
        CarbonApp.getInstance().appComponent.carbonTelemetryListener().trackProfileView(attendee.user)
        UserDialogFragment.Builder()
                .user(attendee.user)
                .attendeeId(attendee.id)
                .eventId(eventId)
                .itemClickListener(object : BaseRecyclerAdapter.ItemClickListener<User> {
                    override fun onItemClicked(attendeeUser: User) {
                        super.onItemClicked(attendeeUser)
                        checkAction(eventId, attendee.id, attendeeUser)
                    }
                })
                .show()
    }

    override fun openConnectionDetail(eventId: Long, connectionId: Long) {
        // The detail opens inside frame_outer_group_chat over the chat and uses the event's
        // timezone for its times.
        val builder = ConnectionDetailToolbarFragment.Builder()
                .parentBaseContainerId(R.id.frame_outer_group_chat)
                .connectionId(connectionId)
                .timezone(EventHelper.getEventTimezone(eventId))

        addFragment(R.id.frame_outer_group_chat, builder.build())
    }

    /**
     * Hides the keyboard, then picks one action by testing the branches in order: own profile,
     * ghost user, friend, own pending request, and otherwise add. Example: a request sent by the
     * other user has isPending true but isSourceMyself false, so it falls through to
     * addConnection.
     */
    private fun checkAction(eventId: Long, attendeeId: Long, attendeeUser: User) {

        KeyboardUtils.hideKeyboard(baseActivity)

        val currentUser = SessionManager.getCurrentUser()

        if (currentUser == attendeeUser) {
            presenterGroupChat.openMeWithEdit()
        } else if (attendeeUser.isGhost) {
            // A ghost user gets a non-cancelable prompt with a text field instead of a connection
            // change.
            dialogManager.showDialog(
                    // add title with username
                    AlertDialogBuilder()
                            .title(ResourceHelper.getFormattedStringById(R.string.contact_holder, attendeeUser.firstName))
                            .positiveText(R.string.send)
                            .withInput(true)
                            .cancelable(false)
                            // convert all inputs to message content
                            .onEditTextInputPost { input ->
                                Logger.d(TAG, "OnEditTextInputPost() called with: input = [$input]")
                                // Non-empty text is sent to the attendee as a message. Empty text
                                // shows an error and sends nothing.
                                if (TextUtilsFrame.isNotEmpty(input)) {
                                    presenter.contactAttendee(eventId, attendeeId, input)
                                } else {
                                    showSnackbarError(R.string.contact_no_input_error)
                                }
                            }
                            // add hint as a input info
                            .inputHint(ResourceHelper.getStringById(R.string.message_hint))
                            .clickListener { dialog, which ->
                                Logger.d(TAG, "onClick() called with: dialog = [$dialog], which = [$which]")
                            })
        } else if (attendeeUser.isFriend) {
            presenterGroupChat.removeConnection(attendeeUser.id)
        } else if (attendeeUser.isPending && attendeeUser.isSourceMyself) {
            // A request the user sent themselves is withdrawn through the same removeConnection
            // call used for friends.
            presenter.removeConnection(attendeeUser.id)
        } else {
            presenter.addConnection(attendeeUser.id)
        }
    }

    override fun goToHome() {
        // Opens home with clearTask set.
        HomeActivity.Builder()
                .clearTask(true)
                .start(baseActivity)
    }

    override fun fillBackMessageInput(questionText: String) {
        // Writes questionText into the input's edit text, replacing whatever is there.
        requireView().findViewById<CountedMessageInput>(R.id.message).inputEditText.setText(questionText)
    }

    override fun getItemList(): ArrayList<GroupChatMessage> {
        // Returns a copy, so callers can read or change it without touching the adapter's list.
        val copyList = groupChatAdapter.itemList
        return ArrayList(copyList)
    }

    @Synchronized
    override fun isLastItemCompletelyVisible(): Boolean {

        // Example: 20 items with last fully visible position 19 give distance 0, which is true;
        // position 17 gives 2, which is false. With no fully visible row the position is -1, so an
        // empty list gives 0 (true), while 5 items give 5 (false). With no layout manager the
        // result is false.
        layoutManager?.run {
            val itemCount = itemCount
            val lastPosition = findLastCompletelyVisibleItemPosition()

            val distanceToBottom = (itemCount - 1 - lastPosition)

            if (distanceToBottom < 1) return true
        }

        return false
    }

    /**
     * Without forceHide the button shows only while the last row is not fully visible.
     */
    private fun refreshBottomScrollButtonState(forceHide: Boolean = false) {

        if (isLastItemCompletelyVisible() || forceHide) {
            requireView().findViewById<View>(R.id.fabScrollBottom).hide()
        } else {
            requireView().findViewById<View>(R.id.fabScrollBottom).show()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Copied into vals so the listeners below capture fixed non-null values even if the fields
        // change later.
        val stepEventId = eventId
        val stepComponentId = componentId

        // Both ids must be positive. An unknown component leaves eventId null in build, and that
        // case ends here with an error toast and the same close as the navigation button.
        if (stepEventId == null || stepEventId <= 0 || stepComponentId == null || stepComponentId <= 0) {
            showToast(R.string.error_generic)
            onNavigationClick()
        } else {
            // Vertical and not reversed, so index 0 is the top row and holds the oldest message
            // shown.
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

            groupChatAdapter = GroupChatAdapter(userAttendeeId, itemClickListener)

            requireView().findViewById<RecyclerView>(R.id.recyclerGroupChat).run {
                adapter = groupChatAdapter
                layoutManager = this@GroupChatToolbarFragment.layoutManager

                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)

                        Logger.d(TAG, "onScrollStateChanged() called with: recyclerView = $recyclerView, newState = $newState")

                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            // Now bottom?
                            refreshBottomScrollButtonState()
                        }
                    }

                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)

                        // A negative dy is an upward scroll. When row 0 is fully visible, the
                        // first item's createdAt is passed to loadMore as the point to load
                        // before.
                        if (dy < 0) {
                            val firstVisibleItemPosition = this@GroupChatToolbarFragment.layoutManager?.findFirstCompletelyVisibleItemPosition()

                            if (firstVisibleItemPosition == 0) {
                                val currentElementList = groupChatAdapter.itemList

                                (currentElementList[0] as GroupChatMessage).run {
                                    presenterGroupChat.loadMore(stepEventId, stepComponentId, createdAt)
                                }
                            }
                        }
                    }
                })
            }

            messageInput.setUserTouchListener { event ->
                Logger.d(TAG, "onUserTouch: event: $event isFocused: ${messageInput.isFocused}")

                val actionMasked = event.actionMasked
                // Only a press counts, whether by the first finger or an extra one; moves and
                // releases are ignored.
                if (actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_POINTER_DOWN) {

                    val lastVisibleItemPosition = layoutManager?.findLastCompletelyVisibleItemPosition()
                    val lastItemIndex = groupChatAdapter.itemCount - 1
                    Logger.d(TAG, "onUserTouch: lastItemIndex: $lastVisibleItemPosition lastItemIndex: $lastItemIndex")

                    // Scrolls only if the last row was already fully visible, so a reader looking
                    // at older messages is not moved. The scroll runs 300 ms after the touch, and
                    // an exception, such as from the view being gone, is logged.
                    if (lastVisibleItemPosition != null && lastVisibleItemPosition == lastItemIndex) {
                        requireView().findViewById<RecyclerView>(R.id.recyclerGroupChat).postDelayed({
                            try {
                                requireView().findViewById<RecyclerView>(R.id.recyclerGroupChat)
                                        .scrollToPosition(groupChatAdapter.itemCount - 1)
                            } catch (ex: Exception) {
                                Log.e(TAG, "onUserTouch: push recycler up", ex)
                            }
                        }, 300)
                    }
                }
            }

            requireView().findViewById<FloatingActionButton>(R.id.fabScrollBottom).setOnClickListener {
                scrollToBottom()
            }

            // Sends only when a network is available, and the presenter's result becomes the
            // listener's result. Offline it shows an error and returns false.
            requireView().findViewById<CountedMessageInput>(R.id.message).setInputListener { input ->
                if (NetworkUtil.isNetworkAvailable()) {
                    presenter.sendMessage(input.toString(), stepEventId, stepComponentId)
                } else {
                    showSnackbarError(R.string.error_no_connection)
                    return@setInputListener false
                }
            }

            // Started last, after the adapter and layout manager exist, because the view callbacks
            // it leads to use groupChatAdapter.
            presenter.initChat(stepEventId, stepComponentId, sessionId, liveStreamId, itemId, videoRoomId, videoRoomName)
        }
    }

    /**
     * Tapping a message asks the presenter to check its sender's attendee for this event. Without
     * an eventId the user is told to try again.
     */
    private val itemClickListener = object : BaseRecyclerAdapter.ItemClickListener<GroupChatMessage> {
        override fun onItemClicked(message: GroupChatMessage) {
            super.onItemClicked(message)
            Logger.d(TAG, "onItemClicked() called with: message = $message")

            eventId?.run {
                presenterGroupChat.checkAttendee(this, message.attendeeId)
            } ?: showSnackbarError(R.string.please_try_again)
        }
    }

    override fun willSaveVariables(): List<VariableHolder> {
        // Appends one holder per argument field to the base list, so the Builder's values,
        // including the derived eventId and userAttendeeId, can be restored.
        // eventLandingSubComponent is not saved; its getter fetches it again.
        val variables = super.willSaveVariables()
        // Each holder pairs the current value with a setter. The setters cast to the field's type,
        // so restored values must be of that type.
        variables.add(VariableHolder(eventId, object : OnAsyncSetter<Any> {
            override fun onObjectResult(input: Any) {
                eventId = input as Long
            }
        }))
        variables.add(VariableHolder(componentId, object : OnAsyncSetter<Any> {
            override fun onObjectResult(input: Any) {
                componentId = input as Long
            }
        }))
        variables.add(VariableHolder(sessionId, object : OnAsyncSetter<Any> {
            override fun onObjectResult(input: Any) {
                sessionId = input as Long
            }
        }))
        variables.add(VariableHolder(itemId, object : OnAsyncSetter<Any> {
            override fun onObjectResult(input: Any) {
                itemId = input as Long
            }
        }))
        variables.add(VariableHolder(liveStreamId, object : OnAsyncSetter<Any> {
            override fun onObjectResult(input: Any) {
                liveStreamId = input as Long
            }
        }))
        variables.add(VariableHolder(videoRoomId, object : OnAsyncSetter<Any> {
            override fun onObjectResult(input: Any) {
                videoRoomId = input as Long
            }
        }))
        variables.add(VariableHolder(videoRoomName, object : OnAsyncSetter<Any> {
            override fun onObjectResult(input: Any) {
                videoRoomName = input as String
            }
        }))
        variables.add(VariableHolder(userAttendeeId, object : OnAsyncSetter<Any> {
            override fun onObjectResult(input: Any) {
                userAttendeeId = input as Long
            }
        }))
        return variables
    }

    /**
     * Collects the chat arguments. It has no eventId setter of its own; build looks the event up
     * from componentId.
     */
    class Builder : BaseFragment.CoreBuilder<Builder, GroupChatToolbarFragment>() {
        private var componentId: Long? = null
        private var itemId: Long? = null
        private var sessionId: Long? = null
        private var liveStreamId: Long? = null
        private var videoRoomId: Long? = null
        private var videoRoomName: String? = null
        private var eventLandingSubComponent: EventLandingSubComponent? = null

        fun eventLandingSubComponent(eventLandingSubComponent: EventLandingSubComponent): Builder {
            this.eventLandingSubComponent = eventLandingSubComponent

            return this
        }

        fun componentId(componentId: Long): Builder {
            this.componentId = componentId

            return this
        }

        fun itemId(itemId: Long?): Builder {
            this.itemId = itemId

            return this
        }

        fun sessionId(sessionId: Long?): Builder {
            this.sessionId = sessionId

            return this
        }

        fun liveStreamId(liveStreamId: Long?): Builder {
            this.liveStreamId = liveStreamId

            return this
        }

        fun videoRoomId(videoRoomId: Long?): Builder {
            this.videoRoomId = videoRoomId

            return this
        }

        fun videoRoomName(videoRoomName: String?): Builder {
            this.videoRoomName = videoRoomName

            return this
        }

        override fun initClass(): Class<GroupChatToolbarFragment> {
            return GroupChatToolbarFragment::class.java
        }

        override fun build(): GroupChatToolbarFragment {
            return super.build().apply {
                this.eventLandingSubComponent = this@Builder.eventLandingSubComponent
                this.componentId = this@Builder.componentId
                this.liveStreamId = this@Builder.liveStreamId
                this.sessionId = this@Builder.sessionId
                this.itemId = this@Builder.itemId
                this.videoRoomId = this@Builder.videoRoomId
                this.videoRoomName = this@Builder.videoRoomName

                // the event and the user's own attendee are derived from the component
                this.eventId = componentId?.run {
                    ComponentHelper.getComponent(this)?.eventId
                }

                this.userAttendeeId = eventId?.run {
                    AttendeeHelper.getMyEventAttendee(this)?.id
                }
            }
        }

    }
}
