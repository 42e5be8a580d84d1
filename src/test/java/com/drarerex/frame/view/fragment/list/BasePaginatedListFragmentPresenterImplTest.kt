/*
 * Drives the paginated list presenter against a ListViewRecorder. PagedPresenter serves a fixed
 * list of pages, where a null entry fails with an error, and each page's next link names the index
 * of the page after it. attach attaches the view, starts the first load and idles the main looper,
 * so what the presenter posts there has reached the view before the test asserts. loadMore reads
 * dynamicUrl, which the tests expect to hold the last page's next link, and serves that page.
 */
package com.drarerex.frame.view.fragment.list

import android.os.Looper
import com.drarerex.frame.TestFrameApp
import com.drarerex.frame.model.entity.jsonapi.FramePaginationHolderModel
import com.drarerex.frame.model.entity.jsonapi.LinkJsonApiModel
import com.drarerex.frame.model.entity.jsonapi.MetaJsonApiModel
import com.drarerex.frame.model.entity.jsonapi.PaginationJsonApiModel
import com.drarerex.frame.view.fragment.list.paginated.BasePaginatedListFragmentPresenterImpl
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestFrameApp::class)
class BasePaginatedListFragmentPresenterImplTest {

    private class Link(override val next: String?) : LinkJsonApiModel
    private class Pagination(override val totalCount: Long?) : PaginationJsonApiModel
    private class Meta(override val pagination: Pagination?) : MetaJsonApiModel<Pagination>
    /**
     * Every page reports a total of 4 whatever its data, which the first test reads back from the
     * view; a null next ends paging.
     */
    private class Page(override var paginatedData: List<String>, private val next: String?) :
        FramePaginationHolderModel<List<String>, Pagination, Meta, Link> {
        override fun getLinkJsonApi() = Link(next)
        override fun getMetaJsonApi() = Meta(Pagination(4))
    }

    /** Serves the pages; a page's next link is the index of the page after it. */
    private class PagedPresenter(private val pages: List<Page?>) : BasePaginatedListFragmentPresenterImpl<String, ListViewRecorder>() {
        val requestedUrls = ArrayList<String>()

        override val initialLoadTask: Single<ArrayList<String>>
            get() = page(0)

        /**
         * Single.defer reads dynamicUrl when the Single is subscribed to, not when the getter
         * runs, and turns a link that is not a number into an error of the Single.
         */
        override val loadMoreTask: Single<ArrayList<String>>
            get() = Single.defer { requestedUrls.add(dynamicUrl); page(dynamicUrl.toInt()) }

        /**
         * A null entry fails with "page <index> failed", the message the second test expects to
         * see in the snackbar.
         */
        private fun page(index: Int): Single<ArrayList<String>> =
            pages[index]?.let { handlePaginationData(it) } ?: Single.error(RuntimeException("page $index failed"))
    }

    private val view = ListViewRecorder()

    @Before
    fun setUp() {
        // Work put on Schedulers.io() runs at once on the calling thread, so only the main looper
        // is left to idle.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
    }

    private fun attach(presenter: PagedPresenter) = presenter.also {
        it.attachView(view, CompositeDisposable())
        it.executePaginatedList()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loadsPagesUntilTheNextLinkEnds() {
        val presenter = attach(PagedPresenter(listOf(Page(listOf("a", "b"), "1"), Page(listOf("b", "c", "d"), null))))
        assertEquals(listOf("a", "b"), view.items)
        assertEquals(4L, view.totalCount)
        assertFalse(presenter.isMoreDataFinished())

        presenter.loadMore()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("1"), presenter.requestedUrls)
        // The page's repeated "b" is merged away.
        assertEquals(listOf("a", "b", "c", "d"), view.items)
        assertTrue(presenter.isMoreDataFinished())
        assertEquals(2, presenter.getPageCount())
    }

    @Test
    fun aFailedFirstPageShowsTheEmptyStateAndALaterOneASnackbar() {
        attach(PagedPresenter(listOf(null)))
        assertTrue(view.states.contains("noData"))

        // This is the same recorder as the failed attach above, so states still holds that
        // attach's noData.
        val presenter = attach(PagedPresenter(listOf(Page(listOf("a"), "1"), null)))
        presenter.loadMore()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("snackbar:page 1 failed", view.states.last())
        assertEquals(listOf("a"), view.items)
        // The failed page leaves paging open, so the same page can be asked for again.
        assertFalse(presenter.isMoreDataFinished())
    }
}
