// The start's host lines for file sync and backups: they start the computer stand-in, set what the user
// picks at the next system picker, put files on the phone or the computer, and show both folders.
package app.syrodor.player.host

import android.os.Environment
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject

object FilesHost {
    private var computer: SyncComputer? = null

    /**
     * {"host":"computer","code":"1234"} → base; {"host":"pick","path":"Music/Sync"} (no path: cancel);
     * {"host":"file","on":"phone"|"computer","p":"a/b.txt","text":"…","m":mtime}. Each answers the base and the files
     * of both folders ({"host":"files"} only that).
     */
    fun run(o: JSONObject): JSONObject {
        val phone = Environment.getExternalStorageDirectory()
        when (o.getString("host")) {
            "computer" -> computer = SyncComputer(Files.createTempDirectory("computer").toFile(), o.getString("code"))
            "pick" -> SystemPickers.choice = o.optString("path").ifEmpty { null }
            "file" -> File(if (o.getString("on") == "phone") phone else computer!!.dir, o.getString("p"))
                .apply { parentFile!!.mkdirs(); writeText(o.getString("text")); if (o.has("m")) setLastModified(o.getLong("m")) }
        }
        fun list(d: File?) = JSONArray(d?.walk()?.filter { it.isFile }?.map { "${it.relativeTo(d).path} ${it.length()}" }?.toList())
        return JSONObject().put("base", computer?.base).put("phone", list(phone)).put("computer", list(computer?.dir))
    }
}
