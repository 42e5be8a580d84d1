/*
 * Starts a JDK HttpServer on a free local port, where /items answers a two-item JSON array and
 * /nothing answers 204. It then builds an ItemNetworkManager whose Retrofit points at that server.
 * One test decodes the JSON into Items. The other checks that an empty 204 ends as
 * NoContentException and that, with no active network, the call fails with NoConnectionException.
 * The server is stopped after each test.
 */
package com.drarerex.frame.provider.network

import android.content.Context
import android.net.ConnectivityManager
import org.robolectric.RuntimeEnvironment
import com.drarerex.frame.TestFrameApp
import com.drarerex.frame.provider.network.converter.holder.ResponseHolder
import com.drarerex.frame.provider.network.error.exception.NoConnectionException
import com.drarerex.frame.provider.network.error.exception.NoContentException
import com.drarerex.frame.provider.widget.OnAsyncGetter
import com.sun.net.httpserver.HttpServer
import io.reactivex.Completable
import io.reactivex.Single
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.CallAdapter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.GET
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = TestFrameApp::class)
class FrameNetworkManagerTest {

    data class Item(val id: Long, val name: String)

    interface ItemService {
        @GET("items")
        fun items(): Single<List<Item>>

        @GET("nothing")
        fun nothing(): Completable
    }

    /**
     * Supplies the RxJava2 call adapter, so ItemService can return Single and Completable.
     */
    class ItemNetworkManager(builder: Builder) : FrameNetworkManager(builder) {
        lateinit var service: ItemService

        override fun initCallAdapterFactory(): CallAdapter.Factory = RxJava2CallAdapterFactory.create()

        override fun initAsyncResponseConverter(): OnAsyncGetter<*, ResponseHolder>? = null

        /**
         * service is lateinit; the tests read it right after build, so they rely on this having
         * run by then.
         */
        override fun initServices(retrofit: Retrofit) {
            service = retrofit.create(ItemService::class.java)
        }

        class Builder(context: Context) : FrameNetworkManager.Builder<ItemNetworkManager, Builder>(context) {
            override fun build() = ItemNetworkManager(this)
        }
    }

    private lateinit var server: HttpServer
    private lateinit var manager: ItemNetworkManager

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/items") { exchange ->
            val body = """[{"id":1,"name":"Keynote"},{"id":2,"name":"Workshop"}]""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.createContext("/nothing") { exchange ->
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        server.start()
        // Retrofit needs a base URL ending in a slash; the relative path "items" then resolves to
        // /items.
        manager = ItemNetworkManager.Builder(RuntimeEnvironment.getApplication())
            .baseUrl("http://127.0.0.1:${server.address.port}/")
            .build()
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    @Test
    fun readsTheServersJson() {
        assertEquals(listOf(Item(1, "Keynote"), Item(2, "Workshop")), manager.service.items().blockingGet())
    }

    @Test
    fun noContentAndNoConnectionFail() {
        // Completable.blockingGet returns the error instead of throwing, and null on completion,
        // so the type check below sees the failure.
        val noContent = manager.service.nothing().blockingGet()
        assertTrue(noContent.toString(), noContent is NoContentException)

        val connectivity = RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The shadow ConnectivityManager now reports no active network.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // Maps NoConnectionException to -1 and any other error to -2, while success would give 2,
        // so the assertion tells all three cases apart.
        val offline = manager.service.items().map { it.size }.onErrorReturn { e -> if (e is NoConnectionException) -1 else -2 }
        assertEquals(-1, offline.blockingGet())
    }
}
