package app.syrodor.player.host

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The start's host lines for the network jobs ({"host": "<action>", ...} in a .jsonl file): the
 * stand-in servers on 127.0.0.1 and the device's VPN network.
 */
object NetHost {
    private var lan: LanServer? = null
    private var remote: RemoteServer? = null

    fun run(page: Page, o: JSONObject): Any? = when (o.getString("host")) {
        "lanServer" -> LanServer(o.optInt("port")).also { lan = it }.base
        "lanSend" -> o.getString("text").also { lan!!.send(it) }
        "lanEnd" -> lan!!.end()
        "remoteServer" -> RemoteServer(o.optInt("port"), o.getString("token")).also { remote = it }.base
        "remoteCommand" -> o.getString("cmd").also { remote!!.command(it, o.optJSONObject("args")) }
        "remoteStates" -> remote!!.states.joinToString("\n") { "server got state $it" }.also { remote!!.states.clear() }
        "youtubeServer" -> YouTubeServer().base
        "vpn" -> addVpn()
        else -> null
    }

    /** A VPN network on the device, as a VPN app brings one up. */
    fun addVpn() {
        val cm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        val net = ShadowNetwork.newInstance(900)
        cm.addNetwork(net, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
        cm.setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) })
    }
}
