/*
 * Registers a NetworkChangeReceiver with its own intent filter and sends three connectivity
 * broadcasts: connected, a disconnected Wi-Fi network, then connected again. The listener must
 * report "connected", "notConnected", "reConnected", so a connection that follows a loss is
 * reported differently from the first one.
 */
package com.drarerex.frame.provider.network.change

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.drarerex.frame.TestFrameApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = TestFrameApp::class)
class NetworkChangeReceiverTest {

    @Test
    fun tellsLossAndReturnOfTheConnection() {
        val context = RuntimeEnvironment.getApplication()
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The environment's default active network, kept so it can be reported again later.
        val connected = connectivity.activeNetworkInfo
        val events = ArrayList<String>()
        val receiver = NetworkChangeReceiver(object : NetworkChangeReceiver.NetworkChangeListener {
            override fun reConnected() { events.add("reConnected") }
            override fun connected() { events.add("connected") }
            override fun notConnected() { events.add("notConnected") }
        })
        context.registerReceiver(receiver, NetworkChangeReceiver.createIntentFilter())

        // Sets the reported network before sending, then runs the main looper so the receiver
        // handles each change before the next one.
        fun broadcast(info: NetworkInfo?) {
            shadowOf(connectivity).setActiveNetworkInfo(info)
            context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }

        broadcast(connected)
        // A Wi-Fi network whose state and detailed state are both DISCONNECTED.
        broadcast(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        broadcast(connected)

        assertEquals(listOf("connected", "notConnected", "reConnected"), events)
    }
}
