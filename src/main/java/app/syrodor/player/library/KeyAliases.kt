package app.syrodor.player.library

import app.syrodor.player.db.Database

// Records old -> new track-key renames and folds them into every table that references a track key.
object KeyAliases {
    private val COLUMNS = listOf(
        "track_user" to "key",
        "play_events" to "track_key",
        "rating_history" to "key",
        "playlist_items" to "track_key",
        "bookmarks" to "track_key",
        "track_tags" to "track_key",
        "duels" to "a_key",
        "duels" to "b_key",
        "rank_snapshots" to "track_key",
        "weekly_charts" to "track_key",
        "analysis" to "key",
        "track_neighbors" to "key",
        "track_neighbors" to "other",
        "lyrics" to "key",
        "dismissed" to "key",
    )

    /** Record that old is to be re-pointed to new. */
    fun add(old: String, new: String) {
        if (old == new) return // identical paths -- nothing to alias
        if (!Database.hasTable("key_aliases")) return // alias table not created yet
        Database.execute("INSERT OR REPLACE INTO key_aliases (old, new, at) VALUES (?, ?, ?)", listOf(old, new, System.currentTimeMillis()))
    }

    /** Re-point every stored reference from an old key to its new key, then drop tracks still under an old key. */
    fun fixup() {
        if (!Database.hasTable("key_aliases")) return
        if (Database.query("SELECT 1 FROM key_aliases LIMIT 1", emptyList()).rows.isEmpty()) return
        val stmts = mutableListOf<Pair<String, List<Any?>>>()
        for ((t, c) in COLUMNS) {
            if (!Database.hasTable(t)) continue
            stmts.add(
                "UPDATE OR IGNORE $t SET $c = (SELECT new FROM key_aliases WHERE old = $t.$c) WHERE $c IN (SELECT old FROM key_aliases)" to emptyList(),
            )
        }
        stmts.add("UPDATE OR IGNORE tracks SET key = (SELECT new FROM key_aliases WHERE old = tracks.key) WHERE key IN (SELECT old FROM key_aliases)" to emptyList())
        stmts.add("DELETE FROM tracks WHERE key IN (SELECT old FROM key_aliases)" to emptyList())
        Database.batch(stmts)
    }

    /** The whole alias map, old key to new key. */
    fun map(): Map<String, String> {
        if (!Database.hasTable("key_aliases")) return emptyMap()
        return Database.query("SELECT old, new FROM key_aliases", emptyList()).rows.associate { it[0] as String to (it[1] as String) }
    }
}
