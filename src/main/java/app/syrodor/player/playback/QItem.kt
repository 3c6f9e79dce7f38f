package app.syrodor.player.playback

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import org.json.JSONObject

/**
 * Элемент очереди: JSON элемента из веб-слоя, хранится целиком.
 *
 * The saved queue and the state sent back to the web layer carry exactly what it sent. Fields are
 * read once (Engine smart-casts trackNo); only key changes, through rekey.
 */
class QItem(val json: JSONObject) {

    /** Ключ трека в библиотеке. */
    var key: String = json.optString("key"); private set
    /** mediaId элемента в плеере. */
    val qid: String = json.optString("qid")
    val title: String = json.optString("title")
    val artist: String = json.optString("artist")
    val album: String? = str(json, "album")
    val artUri: String? = str(json, "artUri")
    /** Длительность из библиотеки; 0 — неизвестна. */
    val durationMs: Long = json.optLong("durationMs")
    val trackNo: Int? = if (json.isNull("trackNo")) null else json.optInt("trackNo")
    /** Откуда трек попал в очередь: source.type (album, playlist, radio…) и source.id. */
    val sourceType: String? = json.optJSONObject("source")?.let { str(it, "type") }
    val sourceId: String? = json.optJSONObject("source")?.let { str(it, "id") }
    val trimStartMs: Long? = if (json.isNull("trimStartMs")) null else json.optLong("trimStartMs")
    val trimEndMs: Long? = if (json.isNull("trimEndMs")) null else json.optLong("trimEndMs")
    /** Усиление трека, дБ. */
    val gainDb: Double = json.optDouble("gainDb", 0.0)
    /** Свой переход в этот трек: type, durationMs, curve, outAtMs, duckDb. */
    val transitionIn: JSONObject? = json.optJSONObject("transitionIn")

    /** Трек сменил ключ (например, после правки тегов). */
    fun rekey(newKey: String) { key = newKey; json.put("key", newKey) }

    /**
     * The item carries this QItem as its tag, so both decks and fromMediaItem share one object and
     * a rekey is seen everywhere.
     */
    fun toMediaItem(): MediaItem = MediaItem.Builder()
        .setMediaId(qid)
        .setUri(json.optString("uri"))
        .setMediaMetadata(
            MediaMetadata.Builder().setTitle(title).setArtist(artist).setAlbumTitle(album)
                .setArtworkUri(artUri?.let(Uri::parse)).build(),
        )
        .setTag(this)
        .build()

    companion object {
        /** Every item in the decks comes from toMediaItem, so the tag is always there. */
        fun fromMediaItem(item: MediaItem): QItem = item.localConfiguration!!.tag as QItem

        /** null for a missing, null or empty value (optString would give "" or "null"). */
        private fun str(o: JSONObject, k: String): String? = if (o.isNull(k)) null else o.optString(k).ifEmpty { null }
    }
}
