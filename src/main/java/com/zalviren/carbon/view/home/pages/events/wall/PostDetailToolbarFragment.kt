/*
 * Detail screen for one post, read from Realm by postId. The fragment registers on the event bus
 * in onViewCreated and unregisters in onDestroyView. Each of its three subscribed events reruns
 * showPost, which copies the post out of a short-lived Realm and fills the views through bindPost.
 * The wall list calls the same bindPost, so a row and this screen show the same fields. postId
 * arrives through the Builder and survives recreation through willSaveVariables.
 */
package com.zalviren.carbon.view.home.pages.events.wall

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.common.eventbus.Subscribe
import com.zalviren.carbon.R
import com.zalviren.carbon.model.entity.Post
import com.zalviren.carbon.model.event.InsertCommentEvent
import com.zalviren.carbon.model.event.UpdateCommentEvent
import com.zalviren.carbon.model.event.UpdatePostListEvent
import com.zalviren.carbon.provider.helper.UserHelper
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl
import com.drarerex.frame.provider.helper.ResourceHelper
import com.drarerex.frame.view.base.BasePresenterImpl
import com.drarerex.frame.view.fragment.BaseFragment
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenter
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView
import com.drarerex.frame.view.fragment.toolbar.SimpleToolbarFragment
import com.drarerex.frame.model.VariableHolder
import com.drarerex.frame.provider.widget.OnAsyncSetter
import io.realm.Realm

/**
 * A wall post as stored: its author, text, like and comment counts and its comments, shown again
 * when its comments or the stored posts change (the wall below fetches them on realtime changes).
 */
class PostDetailToolbarFragment : SimpleToolbarFragment<BaseToolbarFragmentView, BaseToolbarFragmentPresenter<BaseToolbarFragmentView>>() {

    /**
     * Stays -1 until the builder sets it. If no post is stored under the id, showPost draws
     * nothing.
     */
    private var postId: Long = -1

    override fun initLayoutId(): Int = R.layout.fragment_post_detail_toolbar

    override fun initToolbarTitle(): String = ResourceHelper.getString(R.string.post_detail_title)

    override fun onNavigationClick() = activityBackPress()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Paired with the unregister in onDestroyView, so handlers only run while the view exists;
        // showPost also checks for the view.
        BasePresenterImpl.getEventBusManager().register(this)
        showPost()
    }

    override fun onDestroyView() {
        BasePresenterImpl.getEventBusManager().unregister(this)
        super.onDestroyView()
    }

    /**
     * These handlers do not check which post changed; each event simply rereads this one post.
     */
    @Subscribe
    fun onUpdateComment(event: UpdateCommentEvent) = showPost()

    @Subscribe
    fun onInsertComment(event: InsertCommentEvent) = showPost()

    @Subscribe
    fun onUpdatePostList(event: UpdatePostListEvent) = showPost()

    private fun showPost() {
        // Returns when there is no view, so a late event does nothing.
        val view = view ?: return
        // use closes this Realm after the block. bindPost works on the detached copy, and nothing
        // is kept once the Realm is closed.
        Realm.getDefaultInstance().use { realm ->
            RealmInteractorImpl.getAndCopyFromRealmById(realm, Post::class.java, postId)?.let { bindPost(view, it) }
        }
    }

    /** What the builder set comes back when the system recreates this screen. */
    override fun willSaveVariables(): MutableList<VariableHolder> = super.willSaveVariables().apply {
        // The restored value comes back as Any and is cast to Long; OnAsyncSetter wraps the
        // setter.
        add(VariableHolder(postId, OnAsyncSetter { postId = it as Long }))
    }

    class Builder : BaseFragment.CoreBuilder<Builder, PostDetailToolbarFragment>() {
        /**
         * Stays -1 when postId() is never called.
         */
        private var postId: Long = -1

        override fun initClass(): Class<PostDetailToolbarFragment> = PostDetailToolbarFragment::class.java

        fun postId(postId: Long): Builder { this.postId = postId; return this }

        override fun build(): PostDetailToolbarFragment {
            val fragment = super.build()
            fragment.postId = postId
            return fragment
        }
    }

    companion object {
        /** Fills the views of item_post with the post. */
        fun bindPost(view: View, post: Post) {
            // The author is found by userId through UserHelper. For an unknown user the text is
            // null, which a TextView shows as empty.
            view.findViewById<TextView>(R.id.text_post_author).text = UserHelper.getUser(post.userId)?.fullName
            view.findViewById<TextView>(R.id.text_post_text).text = post.text
            view.findViewById<TextView>(R.id.text_post_counts).text =
                    view.context.getString(R.string.post_counts, post.likeCount, post.commentCount)
            // One comment per line. A comment whose text is null becomes an empty line, not the
            // word null.
            view.findViewById<TextView>(R.id.text_post_comments).text = post.comments.joinToString("\n") { it.text ?: "" }
        }
    }
}
