/*
 * Keeps a wall's post list current from two sources. showPosts draws whatever Realm holds right
 * now. loadPosts asks the backend, and the list is redrawn only when the matching
 * UpdatePostListEvent comes back. Realtime timestamp events for this component start another
 * fetch, and comment events trigger a redraw. A row tap and OpenPostDetailEvent both go through
 * openPostDetail into the same container. The bus registration and pending fetches belong to the
 * view and are released in onDestroyView.
 */
package com.zalviren.carbon.view.home.pages.events.wall

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.common.eventbus.Subscribe
import com.zalviren.carbon.R
import com.zalviren.carbon.core.CarbonApp
import com.zalviren.carbon.model.entity.Post
import com.zalviren.carbon.model.event.CommentTimestampEvent
import com.zalviren.carbon.model.event.InsertCommentEvent
import com.zalviren.carbon.model.event.OpenPostDetailEvent
import com.zalviren.carbon.model.event.PostTimestampEvent
import com.zalviren.carbon.model.event.UpdateCommentEvent
import com.zalviren.carbon.model.event.UpdatePostListEvent
import com.zalviren.carbon.provider.helper.ComponentHelper
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor
import com.zalviren.carbon.model.entity.jsonapi.PaginationHolder
import com.zalviren.carbon.view.home.HomeActivity
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter
import com.drarerex.frame.provider.adapter.viewholder.BaseRecyclerViewHolder
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver
import com.drarerex.frame.view.base.BasePresenterImpl
import com.drarerex.frame.view.fragment.BaseFragment
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenter
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView
import com.drarerex.frame.view.fragment.toolbar.SimpleToolbarFragment
import com.drarerex.frame.model.VariableHolder
import com.drarerex.frame.provider.widget.OnAsyncSetter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm

/**
 * A wall component: its posts newest first with their like and comment counts and comments,
 * fetched when it opens and again when the realtime database marks a new post or comment, and
 * shown again when posts or comments change; a post opens its detail,
 * as does OpenPostDetailEvent (a wall push).
 */
class WallToolbarFragment : SimpleToolbarFragment<BaseToolbarFragmentView, BaseToolbarFragmentPresenter<BaseToolbarFragmentView>>() {

    private var componentId: Long = -1
    private var eventId: Long = -1
    /**
     * Holds the fetch subscriptions. onDestroyView clears it rather than disposing it, so it can
     * take new ones if the view is created again.
     */
    private val disposables = CompositeDisposable()
    /**
     * Ids already reported as viewed. The set lives as long as the fragment instance, so a post is
     * counted once even if its row is rebound or the view is rebuilt.
     */
    private val viewedPostIds = HashSet<Long>()
    /**
     * Created with the fragment and reused; each onViewCreated attaches it to the new
     * RecyclerView.
     */
    private val adapter = PostAdapter()

    /**
     * Looked up from the home activity's component on every access, not stored.
     */
    private val eventInteractor: EventInteractor
        get() = HomeActivity.getHomeControllerComponent().eventInteractor()

    override fun initLayoutId(): Int = R.layout.fragment_wall_toolbar

    /**
     * The stored component's name, or empty when no component is stored under componentId.
     */
    override fun initToolbarTitle(): String = ComponentHelper.getComponent(componentId)?.name ?: ""

    override fun onNavigationClick() = activityBackPress()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.recycler_posts).let {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }
        BasePresenterImpl.getEventBusManager().register(this)
        // Stored posts fill the list at once, before the network fetch returns.
        showPosts()
        loadPosts()
    }

    /** Fetches the posts; once they are stored, UpdatePostListEvent shows them. */
    private fun loadPosts() {
        // Each call adds a new subscription, so several realtime events in a row can start several
        // fetches; onDestroyView clears them all. Only errors need handling here, and they show a
        // retry snackbar.
        disposables.add(eventInteractor.getPostList("", eventId, componentId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : WorkerDisposableSingleObserver<PaginationHolder<List<Post>>>(this, false) {
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        showSnackbarError(R.string.please_try_again)
                    }
                }))
    }

    override fun onDestroyView() {
        BasePresenterImpl.getEventBusManager().unregister(this)
        // Disposes pending fetches so their callbacks cannot show errors after the view is gone.
        disposables.clear()
        super.onDestroyView()
    }

    @Subscribe
    fun onUpdatePostList(event: UpdatePostListEvent) {
        // Updates whose parentId belongs to another wall are ignored.
        if (event.parentId == componentId) showPosts()
    }

    @Subscribe
    fun onPostTimestamp(event: PostTimestampEvent) {
        // Only timestamps for this wall start a fetch; for example, a new post on another
        // component does nothing here.
        if (event.createdAtRealtime.componentId == componentId) loadPosts()
    }

    @Subscribe
    fun onCommentTimestamp(event: CommentTimestampEvent) {
        if (event.commentCreatedAtRealtime.componentId == componentId) loadPosts()
    }

    /**
     * Unlike the timestamp handlers, there is no component check here: any comment change redraws
     * this wall from Realm.
     */
    @Subscribe
    fun onUpdateComment(event: UpdateCommentEvent) = showPosts()

    @Subscribe
    fun onInsertComment(event: InsertCommentEvent) = showPosts()

    @Subscribe
    fun onOpenPostDetail(event: OpenPostDetailEvent) {
        // Pushes for posts of other walls are ignored.
        if (event.post.componentId == componentId) openPostDetail(event.post)
    }

    private fun showPosts() {
        if (view == null) return
        // copyFromRealm detaches the posts, so the adapter holds plain objects that stay readable
        // after use closes this Realm.
        Realm.getDefaultInstance().use { realm ->
            eventInteractor.getComponentPosts(realm, componentId)
                    .subscribe({ adapter.swapItems(ArrayList(realm.copyFromRealm(it))) }, { showSnackbarError(R.string.please_try_again) })
        }
    }

    private fun openPostDetail(post: Post) {
        // The detail is added to this fragment's parent container and receives the same container
        // id.
        addFragment(parentBaseContainerId, PostDetailToolbarFragment.Builder().postId(post.id)
                .parentBaseContainerId(parentBaseContainerId).build())
    }

    /** What the builder set comes back when the system recreates this screen. */
    override fun willSaveVariables(): MutableList<VariableHolder> = super.willSaveVariables().apply {
        add(VariableHolder(componentId, OnAsyncSetter { componentId = it as Long }))
        add(VariableHolder(eventId, OnAsyncSetter { eventId = it as Long }))
    }

    class Builder : BaseFragment.CoreBuilder<Builder, WallToolbarFragment>() {
        private var componentId: Long = -1
        private var eventId: Long = -1

        override fun initClass(): Class<WallToolbarFragment> = WallToolbarFragment::class.java

        fun componentId(componentId: Long): Builder { this.componentId = componentId; return this }

        fun eventId(eventId: Long): Builder { this.eventId = eventId; return this }

        override fun build(): WallToolbarFragment {
            val fragment = super.build()
            fragment.componentId = componentId
            fragment.eventId = eventId
            return fragment
        }
    }

    /** A row is a post; the first time it shows, the post counts as viewed. */
    private inner class PostAdapter : BaseRecyclerAdapter<Post, BaseRecyclerViewHolder>(object : ItemClickListener<Post> {
        override fun onItemClicked(item: Post) {
            // The tap is tracked before the detail opens.
            CarbonApp.getInstance().appComponent.carbonTelemetryListener().trackPostClick(item)
            openPostDetail(item)
        }
    }) {

        override fun initViewHolder(parent: ViewGroup, viewType: Int) = BaseRecyclerViewHolder(inflateHolderView(parent, R.layout.item_post))

        override fun onBindViewHolder(holder: BaseRecyclerViewHolder, position: Int) {
            val post = itemList[position]
            PostDetailToolbarFragment.bindPost(holder.itemView, post)
            // HashSet.add returns false for an id that is already present, so trackPostView fires
            // only on the first bind of each post. Scrolling a post away and back binds it again
            // but reports nothing.
            if (viewedPostIds.add(post.id)) CarbonApp.getInstance().appComponent.carbonTelemetryListener().trackPostView(post)
        }
    }
}
