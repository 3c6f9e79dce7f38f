package app.syrodor.player.host

import android.media.AudioDeviceCallback
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager

/**
 * Stand-in for the device's AudioManager in one respect: as on a device, a newly registered device
 * callback hears of the present outputs later, on its handler, where Robolectric's calls it inside
 * registerAudioDeviceCallback (Engine's constructor would then meet itself, as PlayerHub.engine is
 * still unset).
 */
@Implements(AudioManager::class)
class DeviceAudioManager : ShadowAudioManager() {
    @Implementation
    override fun registerAudioDeviceCallback(callback: AudioDeviceCallback, handler: Handler?) {
        (handler ?: Handler(Looper.getMainLooper())).post { super.registerAudioDeviceCallback(callback, handler) }
    }
}
