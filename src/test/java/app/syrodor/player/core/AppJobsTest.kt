/*
 * Exercises app-level bridge calls on a Page made for each test instance: device info from
 * getInfo, the window colour, stage mode's orientation, screen-on and bars, the system settings
 * screens it opens, and configure's language and counting rule. Results are read from the activity
 * window, AppHost's window report, the shadow application's started intents, the launcher widget
 * and PlayerHub.tracker.
 */
package app.syrodor.player.core

import android.app.Application
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import app.syrodor.player.host.AppHost
import app.syrodor.player.host.Launcher
import app.syrodor.player.host.Page
import app.syrodor.player.playback.PlayerHub
import app.syrodor.player.tracking.PlayTracker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** getInfo, the window, system screens and configure, as the page calls them. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private val page = Page()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun getInfoReportsTheDevice() {
        val info = page.ok("getInfo")
        // These are the values of the Robolectric device: SDK 35 and model "robolectric".
        assertEquals(35, info.getInt("sdkInt"))
        assertEquals("robolectric", info.getString("model"))
        assertEquals("1.0", info.getString("appVersion"))
        assertFalse(info.has("dbRecovery"))
    }

    @Test
    fun setWindowColorPaintsTheWindowAndIgnoresBadColours() {
        page.ok("setWindowColor", JSONObject().put("color", "#123456"))
        val bg = { (page.activity.window.decorView.background as ColorDrawable).color }
        assertEquals(0xFF123456.toInt(), bg())
        // An unparsable colour leaves the earlier colour in place, and the call itself still
        // succeeds.
        page.ok("setWindowColor", JSONObject().put("color", "not a colour"))
        assertEquals(0xFF123456.toInt(), bg())
    }

    @Test
    fun setStageTurnsTheStageOnAndOff() {
        // AppHost.run with host "window" returns the window's state as JSON.
        val window = { AppHost.run(page, JSONObject().put("host", "window")) as JSONObject }
        val keepOn = { window().getBoolean("keepScreenOn") }
        val barsShown = { window().getBoolean("systemBarsShown") }
        // Stage on means full sensor rotation, screen kept on and bars hidden; stage off brings
        // back portrait, the bars and normal screen timeout.
        page.ok("setStage", JSONObject().put("on", true))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, page.activity.requestedOrientation)
        assertTrue(keepOn())
        assertFalse(barsShown())
        page.ok("setStage", JSONObject().put("on", false))
        assertTrue(barsShown())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.requestedOrientation)
        assertFalse(keepOn())
    }

    @Test
    fun systemScreensOpen() {
        page.ok("openBatterySettings")
        // The battery call opens this app's details screen through a package: URI.
        val details = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:app.syrodor.player", details.dataString)
        page.ok("openSystemOutputSwitcher")
        // The output switcher opens the Bluetooth settings screen.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun configureSetsLanguageAndCountingRule() {
        Launcher.place(app)
        val artist = { Launcher.shown(app).getString("artist") }
        // lang changes the widget's placeholder artist text.
        page.ok("configure", JSONObject().put("lang", "ru"))
        assertEquals("Нажми, чтобы выбрать музыку", artist())
        page.ok("configure", JSONObject().put("lang", "en")
            .put("counting", JSONObject().put("minTrackMs", 10_000).put("minFraction", 0.25)))
        assertEquals("Tap to pick music", artist())
        // minListenMs was not given and ends as 240 000 in the rule.
        assertEquals(PlayTracker.Rule(10_000, 0.25, 240_000), PlayerHub.tracker.rule)
    }
}
