package app.syrodor.player.online

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.Socket
import java.net.URL

/** Opens LAN connections (HTTP and UDP sockets) on the non-VPN Wi-Fi/Ethernet
    network instead of the process default, so they can bypass an active VPN.
    Binding to that network is tested once per network and VPN state, and is
    only used when it works; otherwise connections take the system default route. */
object LocalNet {
    /**
     * Stays null until init(), so cm() returns null and every connection takes the default route.
     */
    private var app: Context? = null
    /**
     * The key and verdict are swapped as one pair. A race can only cause a repeated test.
     */
    @Volatile private var checked: Pair<String, Boolean>? = null

    fun init(ctx: Context) { app = ctx.applicationContext }

    private fun cm(): ConnectivityManager? = app?.getSystemService(ConnectivityManager::class.java)

    /** First non-VPN network with Wi-Fi or Ethernet transport; null when there is none. */
    private fun lanNetwork(): Network? {
        val mgr = cm() ?: return null
        return mgr.allNetworks.firstOrNull { n ->
            val c = mgr.getNetworkCapabilities(n) ?: return@firstOrNull false
            c.hasTransport(NetworkCapabilities.TRANSPORT_VPN).not() && (
                c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        }
    }

    /** True when any current network has VPN transport. */
    fun vpnActive(): Boolean {
        val mgr = cm() ?: return false
        return mgr.allNetworks.any { n ->
            val c = mgr.getNetworkCapabilities(n) ?: return@any false
            c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
    }

    fun isLocal(host: String): Boolean {
        val h = host.trim('[', ']')
        // Only dotted IPv4 literals qualify, so hostnames and IPv6 go by the default route.
        if (!h.matches(Regex("""\d{1,3}(\.\d{1,3}){3}"""))) return false
        val a = runCatching { InetAddress.getByName(h) }.getOrNull() as? Inet4Address ?: return false
        // Site-local covers 10/8, 172.16/12 and 192.168/16. Link-local covers 169.254/16.
        return a.isSiteLocalAddress || a.isLinkLocalAddress
    }

    /** HttpURLConnection on lanNetwork() when the host is a private IPv4 address and
        binding to that network is known to work; otherwise, or if opening there
        fails, a plain openConnection on the default route. */
    fun open(url: URL): HttpURLConnection {
        if (isLocal(url.host)) bypassable()?.let { n ->
            runCatching { return n.openConnection(url) as HttpURLConnection }
        }
        return url.openConnection() as HttpURLConnection
    }

    /** Binds sock to the LAN network when that bypass works; failures are ignored. */
    fun bind(sock: DatagramSocket) {
        val net = bypassable() ?: return
        // If binding fails, the socket stays on the default route.
        runCatching { net.bindSocket(sock) }
    }

    /* verdict cached per network+VPN-state key; a new key is tested by binding a
       throwaway socket to the LAN network */
    private fun bypassable(): Network? {
        val net = lanNetwork() ?: return null
        // Including the VPN state means that turning a VPN on or off forces a new test on the same
        // network.
        val key = "$net|${vpnActive()}"
        val cached = checked
        if (cached != null && cached.first == key) {
            return if (cached.second) net else null
        }
        // Binds an unconnected socket, which is closed right away, so no traffic is sent.
        val ok = runCatching { Socket().use { net.bindSocket(it) } }.isSuccess
        checked = key to ok
        return if (ok) net else null
    }
}
