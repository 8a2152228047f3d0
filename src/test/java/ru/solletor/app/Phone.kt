/*
 * JUnit rule that, before each test, makes sure the stubs process answers on local port 443 and
 * clears ResultStore.last. It also gives Robolectric's ConnectivityManager an active, validated
 * Wi-Fi network. That network's address, default route, DNS server and MTU are all set on loopback
 * addresses of this machine. The file also holds the waitFor, tap and quickCheck helpers that the
 * UI tests share.
 */
package ru.solletor.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import ru.solletor.app.report.ResultStore

/**
 * The phone's world for a run: the stand-ins of stubs/ running on this machine, and the phone on
 * a Wi-Fi network whose address, router and resolver are this machine's loopback addresses.
 */
class Phone : ExternalResource() {
    override fun before() {
        startStubs()
        // Cleared so assertions such as assertNull(ResultStore.last) see only the current test's
        // run.
        ResultStore.last = null
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        // The legacy NetworkInfo marks Wi-Fi as connected; the active network is then read back so
        // the capabilities and link properties attach to that same network.
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
            ),
        )
        val network = cm.activeNetwork!!
        // Wi-Fi transport with INTERNET and VALIDATED capabilities, so the network looks usable
        // and checked.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        val router = InetAddress.getByName("127.0.0.1")
        shadowOf(cm).setLinkProperties(
            network,
            LinkProperties().apply {
                interfaceName = "wlan0"
                addLinkAddress(LinkAddress("127.0.0.10/8"))
                addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), router, "wlan0"))
                setDnsServers(listOf(router))
                mtu = 1500
            },
        )
    }

    companion object {
        /**
         * Kept in the companion, so one stubs process serves every test in the JVM.
         */
        private var stubs: Process? = null

        /** stubs/start.sh, once for this JVM, unless stubs already answer here. */
        @Synchronized
        fun startStubs() {
            if (stubs != null || runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 500) } }.isSuccess) return
            // stderr is merged into stdout so the first line read below can come from either.
            val process = ProcessBuilder("bash", "stubs/start.sh").redirectErrorStream(true).start()
            // Blocks until the script prints a line; it is null if the script exits first, and
            // check then fails with null in the message.
            val line = process.inputStream.bufferedReader().readLine()
            check(line == "ready") { "the stubs did not start: $line" }
            // The shutdown hook ends the stubs when the JVM exits, not after each test.
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            stubs = process
        }
    }
}

/** Waits until some text on the screen holds [text]. */
fun ComposeTestRule.waitFor(text: String, seconds: Long = 120) =
    waitUntil(seconds * 1000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * onNodeWithText requires exactly one node with this text; the node is scrolled into view before
 * the click.
 */
fun ComposeTestRule.tap(text: String) = onNodeWithText(text).performScrollTo().performClick()

/** Home's quick switch on, then its run button, up to the Result screen. */
fun ComposeTestRule.quickCheck() {
    // The same switch-then-run steps as quickCheckTakesFiveStepsAndIsKept, ending once the Result
    // screen shows.
    onNode(isToggleable()).performScrollTo().performClick()
    onAllNodesWithText("Быстрая проверка").onFirst().performClick()
    waitFor("Подробности")
}
