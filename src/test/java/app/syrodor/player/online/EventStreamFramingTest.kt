package app.syrodor.player.online

import app.syrodor.player.host.Page
import app.syrodor.player.host.RemoteServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The event-stream framing that LanHttp and RemoteLink share (its own process: RemoteLink lives on). */
@RunWith(RobolectricTestRunner::class)
class EventStreamFramingTest {
    /**
     * Both readers: comments skipped, data lines joined, a frame dispatched at the blank line after
     * its event name, and data with no event name dropped there.
     */
    @Test
    fun eventStreamFraming() {
        val page = Page()
        val server = RemoteServer(token = "k1")
        link(page, server)
        val frames = ArrayList<String>()
        LanHttp.open("f", "${server.base}/v1/events?role=engine", "k1", { name, data -> frames += "$name $data" }, { _, _, _ -> })
        val sink = RemoteLink.commandSink
        val commands = ArrayList<String>()
        RemoteLink.commandSink = { cmd, args -> commands += "$cmd $args" }
        try {
            RemoteLink.start()
            RemoteLink.stateChanged(true)
            RemoteLink.relink()
            page.until { server.openStreams == 2 }
            server.send(": note\nevent: command\ndata: {\"cmd\":\"seek\",\ndata: \"args\":{\"ms\":5}}\n\n" +
                "data: {\"cmd\":\"stray\"}\n\nevent: command\ndata: {\"cmd\":\"pause\"}\n\n")
            page.until { commands.size == 2 && frames.size == 3 }
            assertEquals(listOf("hello {}", "command {\"cmd\":\"seek\",\"args\":{\"ms\":5}}", "command {\"cmd\":\"pause\"}"), frames)
            assertEquals(listOf("seek {\"ms\":5}", "pause null"), commands)
        } finally {
            RemoteLink.commandSink = sink
            RemoteLink.stop()
            LanHttp.close("f")
            server.stop()
        }
    }
}
