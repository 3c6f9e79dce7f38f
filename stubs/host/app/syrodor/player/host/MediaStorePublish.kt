package app.syrodor.player.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

/**
 * Stand-in for the device's MediaStore provider (authority `media`), only the part that publishing
 * a new file needs: insert a row (DISPLAY_NAME in RELATIVE_PATH under the external storage
 * directory; DATA is that path), open its file, update and query its columns, delete row and file.
 */
class MediaStorePublish : ContentProvider() {
    private val rows = HashMap<Long, ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        val dir = File(Environment.getExternalStorageDirectory(), row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        row.put(MediaStore.MediaColumns.DATA, File(dir, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).path)
        val id = rows.size + 1L
        rows[id] = row
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File(rows.getValue(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.DATA))
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        row.putAll(values)
        return 1
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val c = MatrixCursor(projection)
        rows[ContentUris.parseId(uri)]?.let { row -> c.addRow(projection!!.map { row.get(it) }) }
        return c
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val row = rows.remove(ContentUris.parseId(uri)) ?: return 0
        File(row.getAsString(MediaStore.MediaColumns.DATA)).delete()
        return 1
    }

    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    companion object {
        fun register() = Robolectric.setupContentProvider(MediaStorePublish::class.java, MediaStore.AUTHORITY)!!
    }
}
