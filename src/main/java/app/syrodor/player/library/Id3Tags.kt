package app.syrodor.player.library

/** Tags read from an audio file. */
class Id3Tags {
    var title: String? = null
    var artist: String? = null
    var album: String? = null
    var albumArtist: String? = null
    var genre: String? = null
    var year: Int? = null
    var trackNo: Int? = null
    var discNo: Int? = null

    var hasLyrics: Boolean = false          // whether the file carries lyrics
    var lyrics: String? = null              // plain lyrics text

    /** Timed lyric lines as (timestamp, line). */
    var syncedLyrics: List<Pair<Long, String>>? = null
    var popm: Int? = null                   // POPM rating
    var rgTrackDb: Double? = null           // replaygain track gain, dB
    var rgAlbumDb: Double? = null           // replaygain album gain, dB

    var picture: ByteArray? = null          // embedded cover bytes
    private var pictureIsFront = false

    /** A candidate cover: a front cover replaces a non-front one, otherwise the first is kept. */
    fun offerPicture(data: ByteArray, isFront: Boolean) {
        // Empty data is ignored so it cannot take the slot.
        if (data.isEmpty()) return
        // A later front cover replaces a non-front one once; after that, further pictures are
        // ignored.
        if (picture == null || (isFront && !pictureIsFront)) {
            picture = data
            pictureIsFront = isFront
        }
    }

    /** Fill only what is still empty. */
    fun mergeMissing(v1: Id3Tags) {
        // Blank counts as empty and may be replaced, even by null; only these six fields are taken
        // from v1.
        if (title.isNullOrBlank()) title = v1.title
        if (artist.isNullOrBlank()) artist = v1.artist
        if (album.isNullOrBlank()) album = v1.album
        if (genre.isNullOrBlank()) genre = v1.genre
        if (year == null) year = v1.year
        if (trackNo == null) trackNo = v1.trackNo
    }
}
