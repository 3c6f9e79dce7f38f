package app.syrodor.player.core

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import app.syrodor.player.db.Database
import java.io.File
import java.util.Comparator

/**
 * Общая механика бэкапов: запись в пользовательскую папку через SAF (createDocument)
 * и авто-ретеншен свежих по префиксу имени.
 */
object Backups {

    /** Пишет [data] файлом [name] в [tree]; бросает [IllegalStateException] при провале. */
    fun write(ctx: Context, tree: Uri, name: String, mime: String, data: ByteArray): Uri {
        val cr = ctx.contentResolver
        // createDocument needs a parent document URI, not the tree URI itself.
        val dir = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        val doc = DocumentsContract.createDocument(cr, dir, mime, name)
            ?: throw IllegalStateException(Lang.t("Не удалось создать файл в папке бэкапов", "Couldn't create a file in the backup folder"))
        // Mode "wt" truncates. The throw fires only when no stream opens, because use returns
        // Unit.
        cr.openOutputStream(doc, "wt")?.use { it.write(data) }
            ?: throw IllegalStateException(Lang.t("Не удалось записать бэкап", "Couldn't write the backup"))
        return doc
    }

    /** Держит в [tree] только [keep] первых бэкапов с именем, начинающимся с [prefix],
     *  при сортировке по имени по убыванию. Файлы с другим префиксом не трогает.
     *  Ошибки удаления молча глотаются. */
    fun prune(ctx: Context, tree: Uri, prefix: String, keep: Int) {
        val cr = ctx.contentResolver
        val rootId = DocumentsContract.getTreeDocumentId(tree)
        val kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, rootId)
        val found = ArrayList<Pair<String, String>>()      // documentId to displayName
        cr.query(kids, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                               DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
            ?.use { c ->
                while (c.moveToNext()) {
                    val n = c.getString(1) ?: continue
                    if (n.startsWith(prefix)) found.add(c.getString(0) to n)
                }
            }
        // The newest are kept only if the text after the prefix sorts chronologically, e.g. a
        // zero-padded timestamp.
        found.sortByDescending { it.second }               // по имени, по убыванию
        // With 5 matches and keep 3, the last two are deleted. Keep 0 deletes all, and a negative
        // keep makes drop throw.
        for ((docId, _) in found.drop(keep)) {
            try { DocumentsContract.deleteDocument(cr, DocumentsContract.buildDocumentUriUsingTree(tree, docId)) }
            catch (_: Exception) {}
        }
    }

    /** Снимок БД через SQLite `VACUUM INTO`. Возвращает готовый файл в кэше. Кидает при сбое. */
    fun snapshotDb(ctx: Context): File {
        // VACUUM INTO fails if the target exists and is not empty, so an earlier snapshot is
        // removed first.
        val out = File(ctx.cacheDir, "syrodor-snapshot.db").apply { if (exists()) delete() }
        Database.execute("VACUUM INTO ?", listOf(out.absolutePath))   // путь как параметр, не подстановкой
        return out
    }
}
