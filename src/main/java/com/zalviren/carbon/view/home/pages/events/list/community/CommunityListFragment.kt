/*
 * Fragment that lists communities on top of the shared event list screen. Dagger supplies the
 * presenter, and the fragment returns it as its presenter. On an error or an empty result the
 * fragment calls removeSelf instead of showing a state screen.
 */
package com.zalviren.carbon.view.home.pages.events.list.community

import com.zalviren.carbon.R
import com.zalviren.carbon.view.home.pages.events.list.EventListFragment
import com.zalviren.carbon.view.home.pages.events.list.adapter.EventListAdapter
import com.drarerex.frame.view.helper.MultiStateFrameLayout

import javax.inject.Inject

class CommunityListFragment : EventListFragment<EventListAdapter, CommunityListView, CommunityListPresenter>(), CommunityListView {
    @Inject
    lateinit var presenterCommunityList: CommunityListPresenter

    override fun initDagger() {
        // The base injection runs first. Because presenterCommunityList is lateinit, initPresenter
        // would throw UninitializedPropertyAccessException if it ran before this inject.
        super.initDagger()

        eventsSubComponent.inject(this)
    }

    override fun initLayoutId(): Int {
        return R.layout.fragment_community_list
    }

    override fun initMultiStateLayout(): MultiStateFrameLayout {
        return stateFrameLayout
    }

    /**
     * An error removes the whole section instead of showing an error state.
     */
    override fun onErrorState() {
        removeSelf()
    }

    /**
     * An empty community list also removes the section.
     */
    override fun onNoDataState() {
        removeSelf()
    }

    override fun initPresenter(): CommunityListPresenter {
        return presenterCommunityList
    }

    override fun initRecyclerAdapter(): EventListAdapter {
        // itemClickListener comes from the base fragment.
        return EventListAdapter(itemClickListener)
    }

    override fun initBaseView(): CommunityListFragment {
        return this
    }

    class Builder : EventListFragment.EventListBuilder<Builder, CommunityListFragment>() {
        override fun initClass(): Class<CommunityListFragment> {
            return CommunityListFragment::class.java
        }
    }
}
