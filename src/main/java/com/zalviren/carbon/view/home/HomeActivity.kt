/*
 * Hosts the signed-in user's screens in one container. A tab's root screen goes in with
 * replaceFragment, and detail screens such as a wall, a session or an announcement list are
 * stacked on top with addFragment. The presenter, injected from the home graph in initDagger,
 * drives the activity through its view methods. setupLayout and the open* calls record
 * insideEventId, which showTab reads so the events tab can return to the entered event. The home
 * graph lives in the companion object, is shared with the screens opened from here, and is dropped
 * only when the activity finishes.
 */
package com.zalviren.carbon.view.home

import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zalviren.carbon.R
import com.zalviren.carbon.core.CarbonApp
import com.zalviren.carbon.dagger.controller.home.DaggerHomeControllerComponent
import com.zalviren.carbon.dagger.controller.home.HomeControllerComponent
import com.zalviren.carbon.dagger.controller.home.HomeControllerModule
import com.zalviren.carbon.model.entity.Announcement
import com.zalviren.carbon.view.home.pages.chatkit.conversation.ConversationListToolbarFragment
import com.zalviren.carbon.provider.helper.EventHelper
import com.zalviren.carbon.view.home.pages.events.agendadetail.AgendaDetailToolbarFragment
import com.zalviren.carbon.provider.helper.OpenUrlItemHelper
import com.zalviren.carbon.view.home.pages.events.announcement.AnnouncementListToolbarFragment
import com.zalviren.carbon.view.home.pages.events.wall.WallToolbarFragment
import com.zalviren.carbon.view.home.pages.connections.main.ConnectionsFragment
import com.zalviren.carbon.view.home.pages.events.home.EventsHomeFragment
import com.zalviren.carbon.view.home.pages.events.landing.EventLandingFragment
import com.zalviren.carbon.view.home.pages.events.list.community.CommunityListFragment
import com.zalviren.carbon.view.home.pages.me.MeFragment
import com.drarerex.frame.provider.widget.OnAsyncSetter
import com.drarerex.frame.view.activity.BaseActivity
import com.drarerex.frame.view.helper.MultiStateFrameLayout
import io.reactivex.Completable
import javax.inject.Inject

/**
 * The home shell after sign-in: bottom tabs (0 events, 1 connections, 2 communities, 3
 * conversations, 4 me) over one container. It builds and keeps the home controller graph, which
 * the screens opened from here reach through [getHomeControllerComponent].
 */
class HomeActivity : BaseActivity<HomeActivityView, HomeActivityPresenter>(), HomeActivityView {

    /**
     * Filled by getHomeControllerComponent().inject in initDagger; initPresenter returns it, so it
     * must be injected by the time the base class asks for the presenter.
     */
    @Inject
    lateinit var presenterHome: HomeActivityPresenter

    /**
     * Looked up on first use, which has to come after the layout from initLayoutId is in place;
     * the first use is in onActivityCreated.
     */
    private val bottomNavigation: BottomNavigationView by lazy { findViewById<BottomNavigationView>(R.id.bottomNavigationHome) }

    /** The event entered, or -1 while the events home is shown. */
    var insideEventId: Long = -1
        /**
         * Only this class changes it: setupLayout(eventId) and openEventLanding store an event,
         * and setupLayout() and openEventsHome reset it to -1.
         */
        private set

    /**
     * Runs the base setup first, then injects this activity from the shared home graph, which is
     * built here if no graph exists yet.
     */
    override fun initDagger() {
        super.initDagger()
        getHomeControllerComponent().inject(this)
    }

    override fun initLayoutId(): Int = R.layout.activity_home

    override fun initPresenter(): HomeActivityPresenter = presenterHome

    override fun initBaseView(): HomeActivity = this

    override fun initMultiStateLayout(): MultiStateFrameLayout = findViewById(R.id.multiStateFrameLayoutHome)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Maps the tapped item to its index in TAB_IDS and returns true so the bar keeps the item
        // selected; an id missing from TAB_IDS gives -1, which matches no branch in showTab and so
        // does nothing.
        bottomNavigation.setOnNavigationItemSelectedListener { item ->
            showTab(TAB_IDS.indexOf(item.itemId))
            true
        }
        // The bus tells only changes of the flag, which the start's check may have set before Home
        updateBottomNavigationBar(EventHelper.hasCommunity())
        // A missing intent or missing extras become an empty Bundle, so handleExtras is never
        // given null.
        presenterHome.handleExtras(intent?.extras ?: Bundle())
        presenterHome.startUptimeCounter()
    }

    override fun onResume() {
        super.onResume()
        // The user is marked online here on every resume and offline in onPause, before the base
        // class pauses.
        presenterHome.updateChatUserOnlineStatusSync(true)
        presenterHome.correctServerDiff()
    }

    override fun onPause() {
        presenterHome.updateChatUserOnlineStatusSync(false)
        // Paired with correctServerDiff in onResume, so each pause and each resume runs one of
        // them.
        presenterHome.setTimeNotValid()
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a finishing activity drops the shared graph; a recreation after a configuration
        // change keeps it. After a drop, the next caller builds a fresh graph, and
        // ConversationListToolbarFragment rebuilds its cached chat graph against that graph.
        if (isFinishing) homeControllerComponentHolder = null
    }

    /**
     * Tab 0 opens the entered event's landing when insideEventId is positive and the events home
     * otherwise; tabs 1 to 4 each put a newly built root screen in the container, and positions
     * outside 0..4 do nothing.
     */
    private fun showTab(position: Int) {
        when (position) {
            0 -> if (insideEventId > 0) openEventLanding(insideEventId) else openEventsHome()
            1 -> replaceFragment(R.id.frameHomeContainer, ConnectionsFragment.Builder()
                    .parentBaseContainerId(R.id.frameHomeContainer).build())
            2 -> replaceFragment(R.id.frameHomeContainer, CommunityListFragment.Builder()
                    .parentBaseContainerId(R.id.frameHomeContainer).build())
            3 -> replaceFragment(R.id.frameHomeContainer, ConversationListToolbarFragment.Builder()
                    .parentBaseContainerId(R.id.frameHomeContainer).build())
            4 -> replaceFragment(R.id.frameHomeContainer, MeFragment())
        }
    }

    /** Asks the device's speech recogniser for a query; what it heard searches the events home. */
    fun startVoiceSearch() {
        // The free-form model suits arbitrary search phrases; REQUEST_VOICE_SEARCH lets
        // onActivityResult pick out this result.
        startActivityForResult(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), REQUEST_VOICE_SEARCH)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Takes the recogniser's first candidate, its most likely one; a cancelled result, no data
        // or an empty list gives null.
        val query = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // Searches only for this request code, an OK result and a non-null query; any other result
        // is passed over once the base class has seen it.
        if (requestCode == REQUEST_VOICE_SEARCH && resultCode == RESULT_OK && query != null) presenterHome.searchByVoice(query)
    }

    override fun setupLayout(eventId: Long) {
        // Stored before goToSelectedTab(0), so showTab opens this event's landing rather than the
        // events home.
        insideEventId = eventId
        goToSelectedTab(0)
    }

    override fun setupLayout() {
        // -1 makes tab 0 open the events home.
        insideEventId = -1
        goToSelectedTab(0)
    }

    override fun showTermsOfServiceUpdate(version: Long) {
        // The seen version is sent when the dialog reports back through the setter, whatever Int
        // the dialog passes.
        showInfoDialog(R.string.terms_update_title, R.string.terms_update_message, OnAsyncSetter<Int> { presenterHome.sendTermsSeen(version) })
    }

    override fun goToSplash() {
        // Restarts the app from its launcher entry; CLEAR_TASK with NEW_TASK drops this task's
        // activities, and with no launch intent the activity just finishes.
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) startActivity(intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK or android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    override fun updateBottomNavigationBar(hasCommunity: Boolean) {
        // Hiding the item does not shift tab positions: TAB_IDS still holds its id, so communities
        // stays at position 2.
        bottomNavigation.menu.findItem(R.id.navCommunities).isVisible = hasCommunity
    }

    override fun openEventLanding(eventId: Long) {
        // Recorded so that a later tap on the events tab comes back to this landing.
        insideEventId = eventId
        replaceFragment(R.id.frameHomeContainer, EventLandingFragment.Builder().eventId(eventId)
                .parentBaseContainerId(R.id.frameHomeContainer).build())
    }

    override fun openEventsHome() {
        // Reset so that the events tab opens the home list again.
        insideEventId = -1
        replaceFragment(R.id.frameHomeContainer, EventsHomeFragment.Builder()
                .parentBaseContainerId(R.id.frameHomeContainer).build())
    }

    override fun openWall(componentId: Long, eventId: Long, timezone: String) {
        // Added over the current screen rather than replacing it, so the screen below stays in the
        // container.
        addFragment(R.id.frameHomeContainer, WallToolbarFragment.Builder().componentId(componentId).eventId(eventId)
                .parentBaseContainerId(R.id.frameHomeContainer).build())
    }

    override fun openAgendaDetailToolbar(sessionId: Long) {
        addFragment(R.id.frameHomeContainer, AgendaDetailToolbarFragment.Builder().sessionId(sessionId)
                .parentBaseContainerId(R.id.frameHomeContainer).build())
    }

    /** The announcement's link: an item, a session or a URL; fails when it has none. */
    override fun getAnnouncementOpeningTask(announcement: Announcement): Completable =
            OpenUrlItemHelper.openInternalLinkItem(this, CarbonApp.getInstance().appComponent.inAppBrowserProvider(), announcement,
                    OnAsyncSetter { runOnUiThread { addFragment(R.id.frameHomeContainer, it) } },
                    OnAsyncSetter { runOnUiThread { addFragment(R.id.frameHomeContainer, it) } })

    override fun openAnnouncementToolbar(componentId: Long, timezone: String) {
        // Stacked over the current screen, with the component and timezone passed on to the
        // announcement list.
        addFragment(R.id.frameHomeContainer, AnnouncementListToolbarFragment.Builder().componentId(componentId).timezone(timezone)
                .parentBaseContainerId(R.id.frameHomeContainer).build())
    }

    override fun goToSelectedTab(position: Int) {
        // When the item is already selected, the tab is shown directly; otherwise the item is
        // selected and the listener set in onActivityCreated shows the tab. Example: position 0
        // while Events is selected calls showTab(0) at once.
        if (bottomNavigation.selectedItemId == TAB_IDS[position]) showTab(position)
        else bottomNavigation.selectedItemId = TAB_IDS[position]
    }

    /**
     * Tells the base builder which activity class to start.
     */
    class Builder : BaseActivity.CoreBuilder<Builder, HomeActivity>() {
        override fun initClass(): Class<HomeActivity> = HomeActivity::class.java
    }

    companion object {
        /**
         * The request code that ties onActivityResult's result back to startVoiceSearch.
         */
        private const val REQUEST_VOICE_SEARCH = 40
        /**
         * Menu ids in tab order: a tab's position is its index here, the numbering that
         * HomeActivityView's tabs use.
         */
        private val TAB_IDS = intArrayOf(R.id.navEvents, R.id.navConnections, R.id.navCommunities, R.id.navConversations, R.id.navMe)

        /**
         * Shared by every Home instance and by the screens opened from it; it is cleared only in
         * onDestroy when the activity is finishing.
         */
        private var homeControllerComponentHolder: HomeControllerComponent? = null

        /** The home graph, built on first use on the app's graph and kept until Home finishes. */
        @JvmStatic
        @Synchronized
        fun getHomeControllerComponent(): HomeControllerComponent {
            // Synchronized so that two first callers cannot build two graphs; also stores the new
            // graph before it is returned, so later calls get the same instance. Example: the
            // first call builds G1, and calls return G1 until a finishing Home sets the holder to
            // null; the next call then builds G2.
            return homeControllerComponentHolder ?: DaggerHomeControllerComponent.builder()
                    .appComponent(CarbonApp.getInstance().appComponent)
                    .homeControllerModule(HomeControllerModule())
                    .build()
                    .also { homeControllerComponentHolder = it }
        }

        /** The same graph as a property, the form Kotlin callers read. */
        val homeControllerComponent: HomeControllerComponent
            @JvmName("homeControllerComponent") get() = getHomeControllerComponent()
    }
}
