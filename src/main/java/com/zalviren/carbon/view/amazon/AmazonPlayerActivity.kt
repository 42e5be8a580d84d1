/*
 * Plays a live or recorded stream through AmazonPlayerInteractor and shows a toolbar of attendee
 * buttons for chat, Q&A, polling and a custom tab. The Builder writes the stream caller, stream id
 * and recording flag into intent extras. initExtras reads them back, and onActivityCreated passes
 * them to presenter.initFlow. The presenter then calls back into initPlayer,
 * updateToolsView(item), updateButtonBadge, updateViewerCount and openInternalPage. Lifecycle
 * events are forwarded to the interactor, and the toolbar is laid out again when the player
 * becomes ready and on every configuration change.
 */
package com.zalviren.carbon.view.amazon

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import butterknife.BindView

import com.zalviren.carbon.R
import com.zalviren.carbon.dagger.controller.home.amazonplayer.AmazonPlayerModule
import com.zalviren.carbon.model.amazon.AmazonCue
import com.zalviren.carbon.model.base.AttendeeInteractionItem
import com.zalviren.carbon.model.base.StreamItem
import com.zalviren.carbon.model.entity.CustomTab
import com.zalviren.carbon.model.entity.LiveStream
import com.zalviren.carbon.model.entity.Session
import com.zalviren.carbon.provider.helper.OpenUrlItemHelper
import com.zalviren.carbon.provider.manager.amazonplayer.AmazonPlayerInteractor
import com.zalviren.carbon.provider.manager.amazonplayer.AmazonPlayerManager
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener
import com.zalviren.carbon.view.event.groupchat.GroupChatToolbarFragment
import com.zalviren.carbon.view.event.polling.PollingToolbarFragment
import com.zalviren.carbon.view.event.qanda.QAToolbarFragment
import com.zalviren.carbon.view.home.HomeActivity
import com.google.android.flexbox.FlexboxLayout
import com.drarerex.frame.model.VariableHolder
import com.drarerex.frame.provider.helper.FragmentHelper
import com.drarerex.frame.provider.helper.Logger
import com.drarerex.frame.provider.manager.OpenUriProvider
import com.drarerex.frame.provider.utils.WindowHelper
import com.drarerex.frame.provider.widget.OnAsyncSetter
import com.drarerex.frame.view.activity.BaseActivity
import com.drarerex.frame.view.fragment.BaseFragment
import com.drarerex.frame.view.helper.MultiStateFrameLayout

import java.io.Serializable

import javax.inject.Inject

/**
 * Acts both as the presenter's view and as the player view handed to
 * amazonPlayerInteractor.initPlayer, so player state callbacks and presenter callbacks both land
 * here.
 */
open class AmazonPlayerActivity : BaseActivity<AmazonPlayerActivityView, AmazonPlayerActivityPresenter>(), AmazonPlayerActivityView, AmazonPlayerView {

    @Inject
    lateinit var amazonPlayerInteractor: AmazonPlayerInteractor
    @Inject
    lateinit var openUriProvider: OpenUriProvider
    /**
     * Returned from initPresenter and also called directly in onStart to start the uptime counter.
     */
    @Inject
    lateinit var presenterAmazonPlayer: AmazonPlayerActivityPresenter
    @Inject
    lateinit var telemetry: CarbonTelemetryListener

    @BindView(R.id.ms_fl_activity_amazon_player)
    protected lateinit var msflAmazonPlayer: MultiStateFrameLayout

    @BindView(R.id.surface_view_player_toolbar)
    protected lateinit var surfaceViewPlayer: SurfaceView

    @BindView(R.id.view_player_toolbar)
    protected lateinit var viewPlayerToolbar: View
    @BindView(R.id.image_button_back)
    protected lateinit var imageBack: View
    @BindView(R.id.text_title)
    protected lateinit var textTitle: TextView

    @BindView(R.id.view_buttons_bar)
    protected lateinit var viewBottomButtons: FlexboxLayout

    @BindView(R.id.frame_chat)
    protected lateinit var frameChat: View
    @BindView(R.id.text_button_chat)
    protected lateinit var textButtonChat: TextView
    @BindView(R.id.view_notification_chat)
    protected lateinit var viewNotificationChat: View

    @BindView(R.id.frame_q_and_a)
    protected lateinit var frameQA: View
    @BindView(R.id.text_button_q_and_a)
    protected lateinit var textButtonQA: TextView
    @BindView(R.id.view_notification_q_and_a)
    protected lateinit var viewNotificationQA: View

    @BindView(R.id.frame_polling)
    protected lateinit var framePolling: View
    @BindView(R.id.text_button_polling)
    protected lateinit var textButtonPolling: TextView
    @BindView(R.id.view_notification_polling)
    protected lateinit var viewNotificationPolling: View

    @BindView(R.id.frame_custom_tab)
    protected lateinit var frameCustomTab: View
    @BindView(R.id.text_button_custom_tab)
    protected lateinit var textButtonCustomTab: TextView

    /**
     * Read once when the activity object is built, so the button width caps derived from it are
     * not recomputed after a rotation.
     */
    private val windowWidth = WindowHelper.getWindowWidth()

    /**
     * These three values are filled from the launch extras in initExtras and written back by the
     * VariableHolder setters in willSaveVariables.
     */
    private var isRecording: Boolean? = null
    private var streamCaller: Int? = null
    private var streamId: Long? = null

    /**
     * Holds the interaction fragment currently shown over the player. While it is null, back
     * presses go to the default handling.
     */
    private var addedFragment: BaseFragment<*, *>? = null
    /**
     * Holds the last item given by the presenter. It stays null until the first
     * updateToolsView(item), and the no-argument overload checks it before laying anything out.
     */
    private var attendeeInteractionItem: AttendeeInteractionItem? = null

    override fun isOverrideOrientation(): Boolean {
        return false
    }

    @Synchronized
    private fun openCustomTab(customTab: CustomTab) {
        OpenUrlItemHelper.openUrlItem(this, openUriProvider, customTab)
    }

    /**
     * The fragment is recorded before it replaces the player frame so that onBackPressed can find
     * it. Portrait is locked while it is open and is released again when it closes.
     */
    @Synchronized
    private fun openFragment(inputFragment: BaseFragment<*, *>) {
        addedFragment = inputFragment
        replaceFragment(R.id.frame_player_outer, inputFragment)
        updateRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
    }

    /**
     * The range 0..2 is inclusive, so flex items 0, 1 and 2 all get the same cap.
     */
    private fun setFirstThreeFlexButtonsMaxWidth(width: Int) {
        (0..2).forEach {
            setFlexButtonMaxWidth(it, width)
        }
    }

    private fun setFlexButtonMaxWidth(index: Int, width: Int) {
        // Applies the width limit to the flex item at the given position
        val layoutParams = viewBottomButtons.getFlexItemAt(index).layoutParams
        // Only FlexboxLayout.LayoutParams supports a max width, so items with any other params
        // type are skipped.
        if (layoutParams != null && layoutParams is FlexboxLayout.LayoutParams) {
            layoutParams.setMaxWidth(width)
        }
    }

    /**
     * Puts fresh WRAP_CONTENT params on all four slots, 0 through 3. This drops any max widths set
     * by an earlier call.
     */
    private fun setFlexButtonsDefaultMaxWidth() {
        for (i in 0..3) {
            viewBottomButtons.getFlexItemAt(i).setLayoutParams(FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Slot 3 gets a larger share than slots 0 to 2. For example, with a window 1080 px wide and a
     * count of 3, items 0 to 2 are capped at 248 (1080 × 0.23 = 248.4, truncated) and item 3 at
     * 378. A count of 1 caps only item 3, at 864. Any count outside 1 to 4 leaves the widths as
     * they are.
     */
    private fun setFlexButtonsMaxWidth(activeButtonCount: Int) {
        when (activeButtonCount) {
            1 -> setFlexButtonMaxWidth(3, (windowWidth * 0.8).toInt())
            2 -> {
                setFirstThreeFlexButtonsMaxWidth((windowWidth * 0.3).toInt())
                setFlexButtonMaxWidth(3, (windowWidth * 0.5).toInt())
            }
            3 -> {
                setFirstThreeFlexButtonsMaxWidth((windowWidth * 0.23).toInt())
                setFlexButtonMaxWidth(3, (windowWidth * 0.35).toInt())
            }
            4 -> {
                setFirstThreeFlexButtonsMaxWidth((windowWidth * 0.19).toInt())
                setFlexButtonMaxWidth(3, (windowWidth * 0.26).toInt())
            }
            else -> {
            }
        }
    }

    @Synchronized
    private fun updateRequestedOrientation(inputRequestedOrientation: Int) {
        requestedOrientation = inputRequestedOrientation
    }

    /**
     * Called from the player's onReady callback, which can fire before the presenter has delivered
     * an item. In that case it only logs a warning.
     */
    @Synchronized
    private fun updateToolsView() {
        if (attendeeInteractionItem != null) {
            updateToolsView(resources.configuration)
        } else {
            Logger.warn(TAG, "updateToolsView: attendeeInteractionItem is null")
        }
    }

    /**
     * Obtains a player subcomponent from HomeActivity's static component. This must run before any
     * injected field is touched.
     */
    override fun initDagger() {
        super.initDagger()
        HomeActivity.getHomeControllerComponent().createAmazonPlayerSubComponent(AmazonPlayerModule()).inject(this)
    }

    /**
     * Missing extras fall back to -1, -1L and false. A null value written by the Builder also
     * reads back as the default; for example, a null streamCaller becomes -1 here.
     */
    override fun initExtras(extras: Bundle) {
        super.initExtras(extras)
        streamCaller = extras.getInt("streamCaller", -1)
        streamId = extras.getLong("streamItemId", -1L)
        isRecording = extras.getBoolean("isRecording", false)
    }

    override fun initLayoutId(): Int {
        return R.layout.activity_amazon_player
    }

    /**
     * The progress bar is white, presumably so it shows against the player background.
     */
    override fun initMultiStateLayout(): MultiStateFrameLayout {
        msflAmazonPlayer.setProgressBarColorResId(R.color.white)
        return msflAmazonPlayer
    }

    /**
     * A null stream URL shows a retry snackbar and no player is created. Otherwise the listener's
     * onReady callback refreshes the toolbar and reports the watcher to the presenter.
     */
    override fun initPlayer(streamItem: StreamItem) {
        val streamUrl = streamItem.streamUrl
        if (streamUrl == null) {
            Logger.debug(TAG, "initPlayer: streamUrl: $streamUrl is empty")
            showSnackbarError(R.string.please_try_again)
            return
        }

        amazonPlayerInteractor.initPlayer(this, this, msflAmazonPlayer, streamUrl, object : AmazonPlayerManager.AmazonPlayerListener {
            override fun onReady() {
                updateToolsView()
                presenter.sendStreamWatcher()
            }

            override fun onCue(amazonCue: AmazonCue) {
                // NOT USED
            }
        })
    }

    /**
     * initFlow uses the fields set by initExtras, so it must run after them. It starts the
     * presenter's loading of the stream.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        WindowHelper.configureWindow(this)

        imageBack.setOnClickListener {
            Logger.debug(TAG, "onClick: imageBack")
            finishActivity()
        }

        presenter.initFlow(streamCaller, streamId, isRecording)
    }

    /**
     * There are three outcomes. With no fragment open, the default back handling runs. If the
     * fragment consumes the press, nothing else happens. Otherwise the fragment is removed,
     * orientation is unlocked, and badge observation restarts for the fragment's type, because
     * openInternalPage stopped that listener.
     */
    override fun onBackPressed() {
        Logger.debug(TAG, "onBackPressed() called")
        // The local copy lets the nullable mutable property be smart-cast in the branches below.
        val addedFragment = this.addedFragment
        if (addedFragment == null) {
            super.onBackPressed()
        } else if (FragmentHelper.handleBackPressed(addedFragment)) {
        } else {
            addedFragment.removeSelf()
            this.addedFragment = null
            updateRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            // Update badge after closing internal page
            when (addedFragment) {
                is GroupChatToolbarFragment -> presenter.startBadgeUpdateObservation("chat")
                is QAToolbarFragment -> presenter.startBadgeUpdateObservation("qa")
                is PollingToolbarFragment -> presenter.startBadgeUpdateObservation("polling")
            }
        }
    }

    /**
     * Passes the new configuration straight in instead of reading resources.configuration. The
     * private overload then swaps fullscreen and toolbar visibility for the new orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Logger.debug(TAG, "onConfigurationChanged() called with: newConfig = $newConfig")

        updateToolsView(newConfig)
    }

    /**
     * The content state shows the player's play button, and the loading state below hides it.
     */
    override fun onContentState() {
        super.onContentState()
        amazonPlayerInteractor.setImagePlayButtonVisibility(true)
    }

    /**
     * The interactor is released before the base class tears the activity down.
     */
    override fun onDestroy() {
        amazonPlayerInteractor.onActivityDestroy()
        super.onDestroy()
    }

    /**
     * Background clicks are disabled here. onPlayerLoadMoreState turns them back on after calling
     * this method, so the order of those two steps matters.
     */
    override fun onLoadMoreState() {
        super.onLoadMoreState()
        multiStateFrameLayout.setBackgroundClickable(false)
        amazonPlayerInteractor.setImagePlayButtonVisibility(false)
    }

    override fun onPause() {
        super.onPause()
        amazonPlayerInteractor.onActivityPause()
    }

    override fun onPlayerContentState() {
        onContentState()
    }

    override fun onPlayerLoadMoreState() {
        onLoadMoreState()
        multiStateFrameLayout.setBackgroundClickable(true)
    }

    override fun onResume() {
        super.onResume()
        amazonPlayerInteractor.onActivityResume()
    }

    override fun onStart() {
        super.onStart()
        presenterAmazonPlayer.startUptimeCounter()
    }

    /**
     * Each holder pairs the current value with a setter that writes the restored value back. The
     * nullable casts let a saved null come back as null.
     */
    override fun willSaveVariables(): MutableList<VariableHolder> {
        val holders = super.willSaveVariables()

        holders.add(VariableHolder(streamId, object : OnAsyncSetter<Any> {

            override fun onObjectResult(input: Any) {
                streamId = input as Long?
            }

        }))
        holders.add(VariableHolder(streamCaller, object : OnAsyncSetter<Any> {

            override fun onObjectResult(input: Any) {
                streamCaller = input as Int?
            }
        }))
        holders.add(VariableHolder(isRecording, object : OnAsyncSetter<Any> {

            override fun onObjectResult(input: Any) {
                isRecording = input as Boolean?
            }
        }))
        return holders
    }

    override fun initPresenter(): AmazonPlayerActivityPresenter {
        return presenterAmazonPlayer
    }

    override fun initBaseView(): AmazonPlayerActivityView {
        return this
    }

    /**
     * The badge listener for this type is removed and its badge is hidden before the page opens.
     * An unrecognised type still removes the listener and hides the badge, but opens no fragment.
     */
    override fun openInternalPage(playerObserveType: String, componentId: Long, sessionId: Long?, liveStreamId: Long?) {
        presenter.removeListenerRegistration(playerObserveType)
        updateButtonBadge(playerObserveType, false)
        when (playerObserveType) {
            "chat" -> openFragment(GroupChatToolbarFragment.Builder()
                    .componentId(componentId)
                    .liveStreamId(liveStreamId)
                    .sessionId(sessionId)
                    .build())
            "qa" -> openFragment(QAToolbarFragment.Builder()
                    .componentId(componentId)
                    .liveStreamId(liveStreamId)
                    .sessionId(sessionId)
                    .build())
            "polling" -> openFragment(PollingToolbarFragment.Builder()
                    .componentId(componentId)
                    .sessionId(sessionId)
                    .liveStreamId(liveStreamId)
                    .build())
        }
    }

    /**
     * An unrecognised type matches no view, so the call does nothing.
     */
    @Synchronized
    override fun updateButtonBadge(playerObserveType: String, show: Boolean) {
        val view: View? = when (playerObserveType) {
            "chat" -> viewNotificationChat
            "qa" -> viewNotificationQA
            "polling" -> viewNotificationPolling
            else -> null
        }
        view?.visibility = (if (show) View.VISIBLE else View.GONE)
    }

    @Synchronized
    override fun updateViewerCount(viewerCount: Long, isViewerCountEnabled: Boolean) {
        amazonPlayerInteractor.setViewerCount(viewerCount, isViewerCountEnabled)
    }

    @Synchronized
    override fun updateToolsView(attendeeInteractionItem: AttendeeInteractionItem) {
        this.attendeeInteractionItem = attendeeInteractionItem
        updateToolsView(resources.configuration)
    }

    /**
     * Every button frame is reset to GONE and its click listener is cleared before it is turned
     * back on. Because of this, repeated calls never leave stale buttons or handlers behind.
     */
    @Synchronized
    private fun updateToolsView(configuration: Configuration) {
        Logger.debug(TAG, "updateToolsView() called with: configuration = $configuration")

        // The title is cleared first so that it stays blank when no item has been delivered yet.
        textTitle.text = ("")
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            viewPlayerToolbar.visibility = View.VISIBLE
            // Switch status/toolbar (display)
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        } else {
            viewPlayerToolbar.visibility = View.GONE
            // Switch status/toolbar (display)
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        // The bar starts out hidden: INVISIBLE in portrait when the interactor reports landscape,
        // GONE otherwise. It is only made VISIBLE at the end if some button is active.
        viewBottomButtons.visibility = if (amazonPlayerInteractor.isLandscape) {
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                View.INVISIBLE
            } else {
                View.GONE
            }
        } else {
            View.GONE
        }
        if (attendeeInteractionItem != null) {
            textTitle.text = (attendeeInteractionItem!!.interactorTitle)
            // Counts every active button, including the custom tab, so the value passed to
            // setFlexButtonsMaxWidth ranges from 1 to 4.
            var buttonCount = 0
            var hasChanged = false
            var hasCustomTab = false
            frameChat.visibility = View.GONE
            textButtonChat.setOnClickListener(null)
            if (attendeeInteractionItem!!.isChatActive) {
                buttonCount++
                frameChat.visibility = View.VISIBLE
                textButtonChat.setOnClickListener {
                    Logger.debug(TAG, "onClick() chat called with: v = $it")
                    presenter.executeInternalPageOpening("chat")
                }
                hasChanged = true
            }

            frameQA.visibility = View.GONE
            textButtonQA.setOnClickListener(null)
            if (attendeeInteractionItem!!.isQandAActive) {
                buttonCount++
                frameQA.visibility = View.VISIBLE
                textButtonQA.setOnClickListener {
                    Logger.debug(TAG, "onClick() q&a called with: v = $it")
                    presenter.executeInternalPageOpening("qa")
                }
                hasChanged = true
            }

            framePolling.visibility = View.GONE
            textButtonPolling.setOnClickListener(null)
            if (attendeeInteractionItem!!.isPollActive) {
                buttonCount++
                framePolling.visibility = View.VISIBLE
                textButtonPolling.setOnClickListener {
                    Logger.debug(TAG, "onClick() polling called with: v = $it")
                    presenter.executeInternalPageOpening("polling")
                }
                hasChanged = true
            }

            frameCustomTab.visibility = View.GONE
            textButtonCustomTab.setOnClickListener(null)
            // Only the first custom tab of a LiveStream or a Session is used, and only a Session
            // supplies a session id for telemetry. With an empty or null tab list, the button
            // stays hidden and the count does not change.
            if (attendeeInteractionItem!!.isCustomTabActive) {
                var customTab: CustomTab? = null
                var sessionId: Long? = null
                if (attendeeInteractionItem is LiveStream) {
                    customTab = (attendeeInteractionItem as LiveStream).customTabs?.firstOrNull()
                } else if (attendeeInteractionItem is Session) {
                    customTab = (attendeeInteractionItem as Session).customTabs?.firstOrNull()
                    sessionId = (attendeeInteractionItem as Session).id
                }
                if (customTab != null) {
                    buttonCount++
                    textButtonCustomTab.text = (customTab.name)
                    // A val copy of the mutable customTab is captured so the click lambda sees a
                    // fixed, non-null tab.
                    val finalCustomTab: CustomTab = customTab
                    textButtonCustomTab.setOnClickListener {
                        Logger.debug(TAG, "onClick() custom tab called with: v= $it")
                        telemetry.trackCustomTabClick(sessionId, streamId, finalCustomTab)
                        openCustomTab(finalCustomTab)
                    }
                    frameCustomTab.visibility = View.VISIBLE
                    hasChanged = true
                    hasCustomTab = true

                    // Width caps are applied only when the custom tab is shown. For example, chat
                    // plus Q&A plus a tab gives a count of 3, which selects the 0.23 and 0.35
                    // shares.
                    setFlexButtonsMaxWidth(buttonCount)
                }
            }
            // Without a custom tab, the slots return to wrap-content, which clears caps left by an
            // earlier layout.
            if (!hasCustomTab) {
                setFlexButtonsDefaultMaxWidth()
            }
            // The bar becomes visible only in portrait and only when at least one button is
            // active.
            if (hasChanged && configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                viewBottomButtons.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Collects the launch values and writes them as Serializable intent extras, which initExtras
     * reads back.
     */
    class Builder : BaseActivity.CoreBuilder<Builder, AmazonPlayerActivity>() {

        private var isRecording: Boolean? = null
        private var streamCaller: Int? = null
        private var streamId: Long? = null

        override fun initClass(): Class<AmazonPlayerActivity> = AmazonPlayerActivity::class.java

        override fun addExtras(extras: Intent): Intent {
            val intent = super.addExtras(extras)
            // Invalid or null values are only logged, never rejected. The activity then falls back
            // to its defaults in initExtras.
            if (streamCaller == null || streamCaller!! <= 0) {
                Logger.debug(TAG, "streamCaller is not valid: " + streamCaller)
            }
            if (streamId == null || streamId!! <= 0) {
                Logger.debug(TAG, "streamId is not valid: " + streamId)
            }
            if (isRecording == null) {
                Logger.debug(TAG, "isRecording is not valid: " + isRecording)
            }
            // The casts select the putExtra(String, Serializable) overload, which accepts these
            // nullable boxed values.
            intent.putExtra("streamCaller", streamCaller as Serializable?)
            intent.putExtra("streamItemId", streamId as Serializable?)
            intent.putExtra("isRecording", isRecording as Serializable?)
            return intent
        }

        fun isRecording(isRecording: Boolean?): Builder {
            this.isRecording = isRecording
            return this
        }

        fun streamCaller(streamCaller: Int?): Builder {
            this.streamCaller = streamCaller
            return this
        }

        fun streamId(streamId: Long?): Builder {
            this.streamId = streamId
            return this
        }

        companion object {

            private const val TAG = "AmazonPlayer.Builder"
        }
    }
}
