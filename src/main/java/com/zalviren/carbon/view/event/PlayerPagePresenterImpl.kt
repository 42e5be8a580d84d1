package com.zalviren.carbon.view.event

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.zalviren.carbon.model.entity.Component
import com.zalviren.carbon.provider.manager.realtimedatabase.RealTimeManager
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenterImpl
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView
import io.realm.Realm

/**
 * The presenter of a player page (Q&A, polls): the component, session or live stream it shows and
 * the component's event. While the view is attached it listens to the page's realtime node, and
 * each answer of the node loads the page again.
 */
abstract class PlayerPagePresenterImpl<V : BaseToolbarFragmentView> : BaseToolbarFragmentPresenterImpl<V>() {

    protected var eventId = -1L
    protected var componentId = -1L
    protected var sessionId: Long? = null
    protected var liveStreamId: Long? = null

    private var pageReference: DatabaseReference? = null
    private val realtimeListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            if (view != null) load()
        }

        override fun onCancelled(error: DatabaseError) {
            if (view != null) load()
        }
    }

    /** The page's node under the realtime database's root, for the ids taken by initPage. */
    protected abstract fun realtimeReference(root: DatabaseReference): DatabaseReference

    protected abstract fun load()

    protected fun initPage(componentId: Long, sessionId: Long?, liveStreamId: Long?) {
        this.componentId = componentId
        this.sessionId = sessionId
        this.liveStreamId = liveStreamId
        eventId = Realm.getDefaultInstance().use { realm ->
            realm.where(Component::class.java).equalTo("id", componentId).findFirst()?.eventId ?: -1L
        }
        // The listener's first answer loads the page.
        pageReference = realtimeReference(RealTimeManager().databaseReference)
        pageReference!!.addValueEventListener(realtimeListener)
    }

    override fun detachView(retainInstance: Boolean) {
        pageReference?.removeEventListener(realtimeListener)
        pageReference = null
        super.detachView(retainInstance)
    }
}
