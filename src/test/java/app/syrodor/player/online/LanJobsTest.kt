/*
 * Drives lanRequest, lanEventsOpen and lanEventsClose through the page against a LanServer that
 * echoes requests and pushes event streams. It also checks lanVpn through NetHost and tests
 * LocalNet.isLocal on host literals. The event test calls LanHttp directly to show how closing and
 * reopening a stream id behave, and page.until waits for conditions that background threads bring
 * about.
 */
package app.syrodor.player.online

import app.syrodor.player.host.LanServer
import app.syrodor.player.host.NetHost
import app.syrodor.player.host.Page
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The LAN calls through the page, and LocalNet.isLocal. */
@RunWith(RobolectricTestRunner::class)
class LanJobsTest {
    /**
     * A new server for each test instance, stopped after each test.
     */
    private val lan = LanServer()

    @After fun stop() = lan.stop()

    /** lanRequest: GET, POST with body and headers, an error status, and an unreachable address (OFFLINE). */
    @Test
    fun lanRequest() {
        val page = Page()
        val get = page.ok("lanRequest", JSONObject().put("url", "${lan.base}/a?x=1"))
        assertEquals(200, get.getInt("status"))
        // The server answers with a JSON echo of the request, carried in body as text.
        assertEquals("GET", JSONObject(get.getString("body")).getString("method"))
        val post = page.ok("lanRequest", JSONObject().put("method", "POST").put("url", "${lan.base}/b")
            .put("headers", JSONObject().put("X-Token", "t1")).put("body", """{"a":1}"""))
        val echo = JSONObject(post.getString("body"))
        assertEquals("POST", echo.getString("method"))
        assertEquals("""{"a":1}""", echo.getString("body"))
        // The echo spells the sent X-Token header as X-token, so the lookup uses that spelling.
        assertEquals("t1", echo.getJSONObject("headers").getString("X-token"))
        assertEquals("application/json", post.getString("contentType"))
        // An HTTP error status is an ordinary answer, not an error code.
        assertEquals(503, page.ok("lanRequest", JSONObject().put("url", "${lan.base}/c?status=503")).getInt("status"))
        // Binding port 0 takes a free port, and use closes it at once, leaving a port with nothing
        // listening; the call reports this as OFFLINE.
        val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val off = page.call("lanRequest", JSONObject().put("url", "http://127.0.0.1:$closed/"))
        assertEquals("OFFLINE", off.getJSONObject("error").getString("code"))
    }

    /** lanEventsOpen: lanEvent carries the stream's id; lanEventsClose, or the server's end, gives lanEventsClosed. */
    @Test
    fun lanEvents() {
        val page = Page()
        page.listen("lanEvent")
        page.listen("lanEventsClosed")
        // Two streams on the same URL; one send reaches both, and each lanEvent carries its own
        // id.
        for (id in listOf("s1", "s2")) page.ok("lanEventsOpen", JSONObject().put("id", id).put("url", "${lan.base}/events"))
        page.until { lan.openStreams == 2 }
        lan.send("event: tick\ndata: {\"n\":1}\n\n")
        page.until { page.events.count { it.first == "lanEvent" } == 2 }
        val events = page.events.filter { it.first == "lanEvent" }.map { it.second }
        assertEquals(setOf("s1", "s2"), events.map { it.getString("id") }.toSet())
        assertEquals("tick {\"n\":1}", events[0].getString("name") + " " + events[0].getString("data"))
        fun closed(id: String) = page.events.firstOrNull { it.first == "lanEventsClosed" && it.second.getString("id") == id }?.second
        // Closing s1 reports lanEventsClosed for s1 only, and s2 stays open until the server ends
        // it.
        page.ok("lanEventsClose", JSONObject().put("id", "s1"))
        page.until { closed("s1") != null }
        assertEquals(null, closed("s2"))
        lan.end()
        page.until { closed("s2") != null }
        // A stream the server ends reports status 200, the event-stream content type and an empty
        // error.
        assertEquals("200 text/event-stream ", closed("s2")!!.run { "${getInt("status")} ${getString("contentType")} ${getString("error")}" })
        // Closed at once, before it connects, a stream still ends; closed and reopened under its id,
        // the old stream's end leaves the new one open.
        val log = CopyOnWriteArrayList<String>()
        fun open(id: String) = LanHttp.open(id, "${lan.base}/events", "", { name, _ -> log += "$id $name" }, { _, _, _ -> log += "$id closed" })
        // Each stream is closed right after opening, possibly before it connects, and each must
        // still report closed.
        for (id in listOf("e1", "e2", "e3")) { open(id); LanHttp.close(id) }
        page.until(5_000) { log.count { it.endsWith(" closed") } == 3 }
        // Waits until s4 is connected before closing it.
        open("s4"); page.until { lan.openStreams == 1 }
        // s4 is reopened at once under the same id, while the old stream's close is still pending.
        LanHttp.close("s4"); open("s4")
        page.until { "s4 closed" in log }
        // The pause leaves time for any late close from the old s4; the new s4 must still get the
        // tick, and closed is logged only once.
        page.idle(1500)
        lan.send("event: tick\ndata: 2\n\n")
        page.until(5_000) { "s4 tick" in log }
        assertEquals(1, log.count { it == "s4 closed" })
        LanHttp.close("s4")
    }

    /** lanVpn is false, and true once a VPN network is present. */
    @Test
    fun lanVpn() {
        val page = Page()
        assertFalse(page.ok("lanVpn").getBoolean("active"))
        // After NetHost.addVpn adds a VPN network, the next lanVpn call reports it.
        NetHost.addVpn()
        assertTrue(page.ok("lanVpn").getBoolean("active"))
    }

    /** Only private and link-local IPv4 literals count as local. */
    @Test
    fun isLocal() {
        // The 10/8, 172.16/12, 192.168/16 and 169.254/16 ranges count as local.
        for (h in listOf("10.0.0.5", "172.16.1.1", "172.31.255.1", "192.168.1.20", "169.254.3.4")) assertTrue(h, LocalNet.isLocal(h))
        // Loopback, a public address, 172.32 (just past 172.16/12), a hostname, IPv6 and an octet
        // over 255 all return false.
        for (h in listOf("127.0.0.1", "8.8.8.8", "172.32.0.1", "nas.local", "[fe80::1]", "999.1.1.1")) assertFalse(h, LocalNet.isLocal(h))
    }
}
