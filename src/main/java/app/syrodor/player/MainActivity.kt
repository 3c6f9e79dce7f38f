/*
 * Hosts the Capacitor bridge: chooses orientation by screen size, registers the music plugin, then
 * lets the layout extend under system bars on older Android.
 */
package app.syrodor.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle

import androidx.core.view.WindowCompat

import app.syrodor.player.core.MusicCorePlugin

import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {

  companion object {
    // Devices with smallest width of at least 600dp may rotate freely; smaller ones stay in portrait.
    fun defaultOrientation(act: Activity): Int =
      if (act.resources.configuration.smallestScreenWidthDp >= 600) {
        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
      } else {
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
      }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    requestedOrientation = defaultOrientation(this)
    // Called before super.onCreate so the plugin is registered when the bridge starts.
    registerPlugin(MusicCorePlugin::class.java)
    super.onCreate(savedInstanceState)
    // Below Android 15, setDecorFitsSystemWindows(false) lets content draw under the status and
    // navigation bars.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      WindowCompat.setDecorFitsSystemWindows(window, false)
    }
  }
}
