package app.syrodor.player.library

enum class AudioKind {
    MPEG,       // mp3 — incl. an ID3 tag followed by MPEG frames
    MP4,        // m4a/aac — bare ISO BMFF
    FLAC,       // native fLaC, either with or without a leading ID3 tag
    OGG,        // ogg/opus
    WAV,        // RIFF/WAVE
    /**
     * Only produced when an ID3 tag precedes the ftyp box.
     */
    ID3_MP4,    // ID3 tag then an MP4 container
    UNKNOWN,
}
