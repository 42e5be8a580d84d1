/*
 * Runs a RecordingActivity through Robolectric. The first test checks that initDagger runs before
 * initPresenter and that the layout is inflated, since simple_list_item_1 holds text1. It also
 * checks that the presenter is attached to the activity and detached after destroy. The second
 * checks that a value listed in willSaveVariables survives recreate.
 */
package com.drarerex.frame.view.activity

import android.widget.TextView
import com.drarerex.frame.TestFrameApp
import com.drarerex.frame.model.VariableHolder
import com.drarerex.frame.provider.widget.OnAsyncSetter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestFrameApp::class)
class BaseActivityTest {

    class RecordingPresenter : BaseActivityPresenterImpl<BaseActivityView>() {
        /**
         * Exposes the view the presenter currently holds, so the tests can see attach and detach.
         */
        val attachedView: BaseActivityView? get() = view
    }

    class RecordingActivity : BaseActivity<BaseActivityView, RecordingPresenter>() {
        val order = ArrayList<String>()
        val recordingPresenter = RecordingPresenter()
        var keptId = 0L

        override fun initLayoutId() = android.R.layout.simple_list_item_1
        override fun initDagger() { order.add("dagger") }
        override fun initPresenter(): RecordingPresenter { order.add("presenter"); return recordingPresenter }
        override fun initBaseView() = this
        /**
         * Adds keptId to the base list; the setter casts the restored value back to Long.
         */
        override fun willSaveVariables(): MutableList<VariableHolder> = super.willSaveVariables().apply {
            add(VariableHolder(keptId, OnAsyncSetter { keptId = it as Long }))
        }
    }

    @Test
    fun injectsThenInflatesAndAttachesThePresenterUntilDestroyed() {
        val controller = Robolectric.buildActivity(RecordingActivity::class.java).setup()
        val activity = controller.get()

        assertEquals(listOf("dagger", "presenter"), activity.order)
        assertNotNull(activity.findViewById<TextView>(android.R.id.text1))
        assertSame(activity, activity.recordingPresenter.attachedView)

        // Destroy is reached through pause and stop, as in a real lifecycle.
        controller.pause().stop().destroy()
        assertNull(activity.recordingPresenter.attachedView)
    }

    @Test
    fun savedVariablesComeBackAfterRecreation() {
        val controller = Robolectric.buildActivity(RecordingActivity::class.java).setup()
        controller.get().keptId = 42L

        // recreate replaces the activity, and controller.get then returns the new instance, whose
        // keptId is 0 unless restored.
        controller.recreate()

        assertEquals(42L, controller.get().keptId)
    }
}
