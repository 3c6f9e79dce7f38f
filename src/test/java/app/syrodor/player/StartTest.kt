/*
 * Starts a Page, then checks that the bridge holds the MusicCore plugin and that getInfo reports
 * platform "android".
 */
package app.syrodor.player

import app.syrodor.player.host.Page
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity starts, the bridge registers MusicCore and getInfo answers through it. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsAndAnswersGetInfo() {
        val page = Page()
        assertNotNull(page.bridge.getPlugin("MusicCore"))
        val info = page.ok("getInfo")
        assertEquals("android", info.getString("platform"))
        // The covers directory must exist on disk when getInfo answers; a path alone does not
        // pass.
        assertTrue(File(info.getString("coversDir")).isDirectory)
    }
}
