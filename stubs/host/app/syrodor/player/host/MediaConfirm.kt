// Stands in for the system's confirmation that MediaStore write and delete requests show: the user's
// answer, allow (the default) or cancel. Allowing a delete request deletes its files, as the system does.
package app.syrodor.player.host

import android.app.Activity
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender

class MediaConfirm {
    var allow = true
    private var answered: Any? = null

    /** Answers the confirmation the activity launched last, once. */
    fun answer(activity: ComponentActivity) {
        val req = shadowOf(activity).lastIntentSenderRequest ?: return
        if (req === answered) return
        answered = req
        val intent = shadowOf((req.intentSender as RoboIntentSender).pendingIntent).savedIntent
        val clip = intent.clipData!!
        if (allow && intent.action == MediaStore.CREATE_DELETE_REQUEST_CALL)
            for (i in 0 until clip.itemCount) activity.contentResolver.delete(clip.getItemAt(i).uri, null, null)
        activity.activityResultRegistry.dispatchResult(req.requestCode, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }
}
