/*
 * Tests getResourceListRecursion. It takes a start URL, a getter that fetches an ArrayDocument and
 * a getter that wraps it in a pagination holder, then follows each next link and joins the talks.
 * Two JSON:API pages are parsed with the Moshi the helper builds with Talk registered. With
 * ignoreError set, a failure on page 2 still yields page 1's talks; without it, the error comes
 * through.
 */
package com.drarerex.frame.provider.network.helper

import com.drarerex.frame.model.entity.jsonapi.FramePaginationHolderModel
import com.drarerex.frame.model.entity.jsonapi.LinkJsonApiModel
import com.drarerex.frame.model.entity.jsonapi.MetaJsonApiModel
import com.drarerex.frame.model.entity.jsonapi.PaginationJsonApiModel
import com.drarerex.frame.provider.widget.OnAsyncGetter
import io.reactivex.Single
import moe.banana.jsonapi2.ArrayDocument
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource
import moe.banana.jsonapi2.ResourceAdapterFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameMoshiHelperTest {

    /**
     * The type must match "type":"talks" in the JSON for the resource to be parsed as Talk.
     */
    @JsonApi(type = "talks")
    class Talk : Resource() {
        var title: String? = null
    }

    class Links(override val next: String?) : LinkJsonApiModel
    class Pagination(override val totalCount: Long?) : PaginationJsonApiModel
    class Meta(override val pagination: Pagination?) : MetaJsonApiModel<Pagination>
    /**
     * Meta is always null here, so the pagination the tests see can only come from the next link.
     */
    class Page(override var paginatedData: ArrayDocument<Talk>, private val links: Links?) :
        FramePaginationHolderModel<ArrayDocument<Talk>, Pagination, Meta, Links> {
        override fun getLinkJsonApi() = links
        override fun getMetaJsonApi(): Meta? = null
    }

    private val moshi = FrameMoshiHelper.getInstance().getMoshiInstance(ResourceAdapterFactory.builder().add(Talk::class.java).build())

    /** The helper keeps its Moshi for the process: let the next test class build the app's own. */
    @After
    fun forgetMoshi() {
        // set(null, null) works because the field is static; renaming it makes this teardown
        // throw.
        FrameMoshiHelper::class.java.getDeclaredField("moshi").apply { isAccessible = true }.set(null, null)
    }

    /** Two pages of talks; the first links to the second, whose answer is failure when failLast. */
    private fun fetchAll(ignoreError: Boolean, failLast: Boolean, requested: MutableList<String>): Single<List<Talk>> {
        // The keys are the exact strings requested. The first page's "?page=2" is resolved against
        // "v4/talks?page=1" into "v4/talks?page=2", and any other key makes getValue throw.
        val pages = mapOf(
            "v4/talks?page=1" to """{"data":[{"type":"talks","id":"1","attributes":{"title":"Keynote"}}],"links":{"next":"?page=2"}}""",
            "v4/talks?page=2" to """{"data":[{"type":"talks","id":"2","attributes":{"title":"Panel"}}],"links":{}}""")
        val documentAdapter = moshi.adapter<ArrayDocument<Talk>>(ArrayDocument::class.java)
        return FrameMoshiHelper.getInstance().getResourceListRecursion("v4/talks?page=1",
            object : OnAsyncGetter<Single<ArrayDocument<Talk>>, String> {
                override fun onGet(input: String): Single<ArrayDocument<Talk>> {
                    requested.add(input)
                    // endsWith("2") matches only the second page's URL.
                    return if (failLast && input.endsWith("2")) Single.error(RuntimeException("offline"))
                    else Single.just(documentAdapter.fromJson(pages.getValue(input))!!)
                }
            },
            object : OnAsyncGetter<Page, ArrayDocument<Talk>> {
                // Reads the document's raw links as a Map to take "next"; the second page's empty
                // links give null, which ends the recursion.
                override fun onGet(input: ArrayDocument<Talk>) =
                    Page(input, Links(input.links?.parse(moshi.adapter(Map::class.java))?.get("next") as String?))
            },
            ignoreError)
    }

    @Test
    fun followsTheNextLinksAndJoinsThePages() {
        val requested = ArrayList<String>()
        val talks = fetchAll(false, false, requested).blockingGet()
        // Two requests in order show that one next link was followed and nothing more.
        assertEquals(listOf("v4/talks?page=1", "v4/talks?page=2"), requested)
        assertEquals(listOf("Keynote", "Panel"), talks.map { it.title })
    }

    @Test
    fun aFailedPageEndsWithThePagesSoFarOnlyWhenErrorsAreIgnored() {
        assertEquals(listOf("Keynote"), fetchAll(true, true, ArrayList()).blockingGet().map { it.title })
        // Maps success to "" and the error to its message, so "offline" proves the page's own
        // error reached the caller.
        assertEquals("offline", fetchAll(false, true, ArrayList()).map { "" }.onErrorReturn { it.message }.blockingGet())
    }
}
