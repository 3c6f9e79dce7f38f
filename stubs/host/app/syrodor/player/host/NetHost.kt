package app.syrodor.player.host

import android.app.Service
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The start's host lines for the network jobs ({"host": "<action>", ...} in a .jsonl file): the
 * stand-in servers on 127.0.0.1, the device's VPN network and its start of services, WAV files to
 * play, and time passing.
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
        "wav" -> wav(File(o.getString("path")), o.getDouble("seconds"))
        "services" -> startServices()
        "idle" -> page.idle(o.getLong("ms"))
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

    private val services = HashMap<String, ServiceController<*>>()

    /** The system's part of startService: creates a service the first time, then starts it again. */
    @Suppress("UNCHECKED_CAST")
    fun startServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            services.getOrPut(intent.component!!.className) {
                Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create()
            }.startCommand(0, 1)
        }
    }

    /** A 16-bit PCM mono WAV file (8 kHz) of a 440 Hz tone, [seconds] long. */
    fun wav(file: File, seconds: Double) {
        val rate = 8000
        val n = (rate * seconds).toInt()
        val b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + 2 * n).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(2 * rate).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(2 * n)
        repeat(n) { b.putShort((8000 * sin(2 * PI * 440 * it / rate)).toInt().toShort()) }
        file.parentFile?.mkdirs()
        file.writeBytes(b.array())
    }
}
