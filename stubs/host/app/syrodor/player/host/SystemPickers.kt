// Stands in for the user at the system pickers (DocumentsUI), which Robolectric lacks: the next
// ACTION_OPEN_DOCUMENT_TREE, ACTION_OPEN_DOCUMENT or ACTION_CREATE_DOCUMENT the app starts is answered with a
// folder or file of the external-storage documents stand-in, with Android's grant flags, or cancelled.
package app.syrodor.player.host

import android.app.Activity
import android.content.Intent
import android.provider.DocumentsContract
import org.robolectric.Shadows.shadowOf

object SystemPickers {
    /** Path on the primary volume the user picks next ("Music/Sync"; for a new file, its folder); null cancels. */
    @Volatile var choice: String? = null

    private val ACTIONS = setOf(Intent.ACTION_OPEN_DOCUMENT_TREE, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_CREATE_DOCUMENT)

    /** Answers the pickers the activity has started (other started activities are passed over). */
    fun answer(activity: Activity) {
        val shadow = shadowOf(activity)
        while (true) {
            val asked = shadow.nextStartedActivityForResult?.intent ?: return
            if (asked.action !in ACTIONS) continue
            val id = "primary:" + (choice ?: return shadow.receiveResult(asked, Activity.RESULT_CANCELED, null))
            val auth = ExternalStorageDocuments.AUTHORITY
            val uri = when (asked.action) {
                Intent.ACTION_OPEN_DOCUMENT_TREE -> DocumentsContract.buildTreeDocumentUri(auth, id)
                Intent.ACTION_OPEN_DOCUMENT -> DocumentsContract.buildDocumentUri(auth, id)
                else -> DocumentsContract.createDocument(activity.contentResolver, DocumentsContract.buildDocumentUri(auth, id),
                    asked.type!!, asked.getStringExtra(Intent.EXTRA_TITLE)!!)
            }
            shadow.receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
        }
    }
}
