/*
 * Lists one announcements component, identified by componentId. onViewCreated registers on the
 * event bus, shows the stored announcements from Realm at once, and requests a fresh list from the
 * server. What is on screen always comes from Realm through showAnnouncements, which also reruns
 * on each matching UpdateAnnouncementListEvent. onDestroyView unregisters and clears the requests,
 * so a recreated view starts clean. Tapping a row opens the announcement's link inside this
 * screen's container and tracks the click once the open completes.
 */
package com.zalviren.carbon.view.home.pages.events.announcement

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.common.eventbus.Subscribe
import com.zalviren.carbon.R
import com.zalviren.carbon.core.CarbonApp
import com.zalviren.carbon.model.entity.Announcement
import com.zalviren.carbon.model.event.UpdateAnnouncementListEvent
import com.zalviren.carbon.provider.helper.ComponentHelper
import com.zalviren.carbon.provider.helper.OpenUrlItemHelper
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor
import com.zalviren.carbon.view.home.HomeActivity
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter
import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder
import com.drarerex.frame.provider.utils.DateHelper
import com.drarerex.frame.provider.widget.OnAsyncSetter
import com.drarerex.frame.provider.widget.WorkerDisposableCompletableObserver
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver
import com.drarerex.frame.view.base.BasePresenterImpl
import com.drarerex.frame.view.fragment.BaseFragment
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenter
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView
import com.drarerex.frame.view.fragment.toolbar.SimpleToolbarFragment
import com.drarerex.frame.model.VariableHolder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm

/**
 * An announcements component: its announcements newest first, fetched when it opens and shown
 * again on UpdateAnnouncementListEvent; an announcement with a link opens it.
 */
class AnnouncementListToolbarFragment : SimpleToolbarFragment<BaseToolbarFragmentView, BaseToolbarFragmentPresenter<BaseToolbarFragmentView>>() {

    /**
     * -1 until the Builder or a restore sets it. No component exists for -1, so the title is empty
     * and no fetch is made.
     */
    private var componentId: Long = -1
    /**
     * Read by the adapter at bind time, so it must be set before rows are drawn. A null value is
     * passed to formatInZone as it is.
     */
    private var timezone: String? = null
    private val disposables = CompositeDisposable()
    /**
     * Created together with the fragment and reused by every view it creates. Each row tap goes to
     * openLink.
     */
    private val adapter = AnnouncementAdapter(object : BaseRecyclerAdapter.ItemClickListener<Announcement> {
        override fun onItemClicked(item: Announcement) = openLink(item)
    })

    /**
     * Resolved from the home controller component on each access rather than held in a field.
     */
    private val eventInteractor: EventInteractor
        get() = HomeActivity.getHomeControllerComponent().eventInteractor()

    override fun initLayoutId(): Int = R.layout.fragment_announcement_list_toolbar

    override fun initToolbarTitle(): String = ComponentHelper.getComponent(componentId)?.name ?: ""

    override fun onNavigationClick() = activityBackPress()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.recycler_announcements).let {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }
        // Registered before the eventId check below, so the early return still leaves a
        // registration that onDestroyView removes.
        BasePresenterImpl.getEventBusManager().register(this)
        // The stored list appears before the network answers.
        showAnnouncements()
        // Without a stored component there is no event id, so the server is not asked.
        val eventId = ComponentHelper.getComponent(componentId)?.eventId ?: return
        disposables.add(eventInteractor.getAnnouncements(eventId, componentId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : WorkerDisposableSingleObserver<List<Announcement>>(this, false) {
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        showSnackbarError(R.string.please_try_again)
                    }
                }))
    }

    override fun onDestroyView() {
        BasePresenterImpl.getEventBusManager().unregister(this)
        // clear rather than dispose, so the same CompositeDisposable still accepts requests when
        // the view is created again.
        disposables.clear()
        super.onDestroyView()
    }

    @Subscribe
    fun onUpdateAnnouncementList(event: UpdateAnnouncementListEvent) {
        // Updates for other components, and updates arriving after the view is gone, are ignored.
        if (event.parentId == componentId && view != null) showAnnouncements()
    }

    private fun showAnnouncements() {
        // copyFromRealm gives unmanaged copies, so the adapter's list stays readable after use
        // closes the Realm instance.
        Realm.getDefaultInstance().use { realm ->
            eventInteractor.getComponentAnnouncements(realm, componentId)
                    .subscribe({ adapter.swapItems(ArrayList(realm.copyFromRealm(it))) }, { showSnackbarError(R.string.please_try_again) })
        }
    }

    private fun openLink(announcement: Announcement) {
        val appComponent = CarbonApp.getInstance().appComponent
        // Both callbacks place the resulting fragment into the parent's container on the main
        // thread.
        disposables.add(OpenUrlItemHelper.openInternalLinkItem(requireContext(), appComponent.inAppBrowserProvider(), announcement,
                OnAsyncSetter { runOnMainThread { addFragment(parentBaseContainerId, it) } },
                OnAsyncSetter { runOnMainThread { addFragment(parentBaseContainerId, it) } })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : WorkerDisposableCompletableObserver(this, false) {
                    override fun onComplete() {
                        super.onComplete()
                        // Tracked only after the link opened successfully.
                        appComponent.carbonTelemetryListener().trackAnnouncementClick(announcement)
                    }
                }))
    }

    /** What the builder set comes back when the system recreates this screen. */
    override fun willSaveVariables(): MutableList<VariableHolder> = super.willSaveVariables().apply {
        // The saved values come back boxed; componentId is unboxed from Long and timezone cast to
        // String.
        add(VariableHolder(componentId, OnAsyncSetter { componentId = it as Long }))
        add(VariableHolder(timezone, OnAsyncSetter { timezone = it as String }))
    }

    class Builder : BaseFragment.CoreBuilder<Builder, AnnouncementListToolbarFragment>() {
        private var componentId: Long = -1
        private var timezone: String? = null

        override fun initClass(): Class<AnnouncementListToolbarFragment> = AnnouncementListToolbarFragment::class.java

        fun componentId(componentId: Long): Builder { this.componentId = componentId; return this }

        fun timezone(timezone: String?): Builder { this.timezone = timezone; return this }

        override fun build(): AnnouncementListToolbarFragment {
            val fragment = super.build()
            fragment.componentId = componentId
            fragment.timezone = timezone
            return fragment
        }
    }

    /**
     * An inner class, so rows read the fragment's current timezone on each bind.
     */
    private inner class AnnouncementAdapter(listener: ItemClickListener<Announcement>) : BaseRecyclerAdapter<Announcement, BaseRecyclerViewHolder>(listener) {

        override fun initViewHolder(parent: ViewGroup, viewType: Int) = BaseRecyclerViewHolder(inflateHolderView(parent, R.layout.item_announcement))

        override fun onBindViewHolder(holder: BaseRecyclerViewHolder, position: Int) {
            val announcement = itemList[position]
            holder.itemView.findViewById<TextView>(R.id.text_announcement_title).text = announcement.title
            // Posting times use 24-hour time in the given zone, for example 14:30.
            holder.itemView.findViewById<TextView>(R.id.text_announcement_time).text =
                    DateHelper.formatInZone(announcement.postTime, "MMM d, HH:mm", timezone)
        }
    }
}
