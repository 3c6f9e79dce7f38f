/*
 * Turns embedded cover bytes into square WebP files in three sizes under the app's files
 * directory, named by a content hash, and derives two hex colours from one bitmap. save hashes the
 * bytes and returns early on an in-memory colour hit. Otherwise it reloads the stored medium file,
 * or decodes and crops once via decodeSquare and writes each size, then passes one bitmap to
 * colorsOf. clearCache empties only the colour map; files on disk stay.
 */
package app.syrodor.player.library

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.palette.graphics.Palette
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlin.math.min

object Covers {
    /**
     * Suffix and target edge in pixels for each variant; no variant exceeds the decoded square, so
     * a 300 px cover gives s at 160 and both m and l at 300.
     */
    private val SIZES = listOf("s" to 160, "m" to 480, "l" to 1080)

    fun dir(ctx: Context): File = File(ctx.filesDir, "covers").apply { mkdirs() }

    /**
     * The first 16 hex characters of SHA-1 (64 bits) name the files and key the colour cache.
     */
    fun hashOf(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-1").digest(bytes)
            .joinToString("") { "%02x".format(it) }.take(16)

    // content-hash -> (color1, color2)
    private val colorCache = HashMap<String, Pair<String?, String?>>()

    /** Store cover variants + extract 2 background colours. One decode, 3 compressed writes.
     *  Deduped by content hash: an already-cached cover is skipped entirely. */
    fun save(ctx: Context, bytes: ByteArray): Saved? {
        val hash = hashOf(bytes)
        // A hit returns the colours computed earlier in this process; the files themselves are not
        // checked.
        colorCache[hash]?.let { return Saved(hash, it.first, it.second) }

        val d = dir(ctx)
        var palette: Bitmap? = null
        try {
            // Variants already on disk: reuse them instead of re-decoding the full cover.
            if (File(d, "${hash}_l.webp").exists() && File(d, "${hash}_m.webp").exists()) {
                palette = BitmapFactory.decodeFile(File(d, "${hash}_m.webp").path)
            } else {
                val src = decodeSquare(bytes, 1080) ?: return null
                for ((name, px) in SIZES) {
                    val size = min(px, src.width)
                    val bmp = if (size == src.width) src
                              else Bitmap.createScaledBitmap(src, size, size, true)
                    FileOutputStream(File(d, "${hash}_$name.webp")).use {
                        bmp.compress(Bitmap.CompressFormat.WEBP_LOSSY, 82, it)
                    }
                    // The medium bitmap is kept for colour extraction and other scaled copies are
                    // recycled, but src is never recycled because later sizes still scale from it.
                    if (name == "m") palette = bmp else if (bmp != src) bmp.recycle()
                }
                if (palette == null) palette = src
            }
        } catch (_: Throwable) { return null }
        return try {
            val (c1, c2) = palette?.let { colorsOf(it) } ?: (null to null)
            colorCache[hash] = c1 to c2
            Saved(hash, c1, c2)
        } catch (_: Throwable) { null }
    }

    class Saved(val hash: String, val color1: String?, val color2: String?)

    private fun decodeSquare(bytes: ByteArray, maxPx: Int): Bitmap? {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
        if (o.outWidth <= 0 || o.outHeight <= 0) return null
        var sample = 1
        /**
         * Doubles the sample while half the shorter side still reaches maxPx; 4000x3000 at 1080
         * stops at 2, since 3000/4 = 750 is below 1080.
         */
        while (min(o.outWidth, o.outHeight) / (sample * 2) >= maxPx) sample *= 2
        val full = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        // centre-crop to square, then downscale to the max variant
        val side = min(full.width, full.height)
        val square = if (full.width == full.height) full
        else Bitmap.createBitmap(full, (full.width - side) / 2, (full.height - side) / 2, side, side)
        return if (square.width > maxPx)
            Bitmap.createScaledBitmap(square, maxPx, maxPx, true) else square
    }

    /**
     * Masks off alpha, giving an uppercase #RRGGBB string.
     */
    private fun hex(c: Int): String = "#%06X".format(0xFFFFFF and c)

    /** Two colours: a dark base and a vibrant accent. */
    private fun colorsOf(bmp: Bitmap): Pair<String?, String?> {
        val p = Palette.from(bmp).maximumColorCount(16).generate()
        // Falls back through swatches; either colour stays null when the palette finds none.
        val dark = p.darkVibrantSwatch?.rgb ?: p.darkMutedSwatch?.rgb ?: p.dominantSwatch?.rgb
        val accent = p.vibrantSwatch?.rgb ?: p.lightVibrantSwatch?.rgb ?: p.mutedSwatch?.rgb
            ?: p.dominantSwatch?.rgb
        return dark?.let(::hex) to accent?.let(::hex)
    }
    fun clearCache() { colorCache.clear() }
}
