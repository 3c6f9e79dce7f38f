/*
 * Rewrites the iTunes-style item list (ilst) of an MP4/M4A held in memory, and can also check a
 * file's layout or strip a leading ID3v2 tag. write parses the top-level boxes and walks down
 * moov/udta/meta/ilst, collecting a Box record (type, start, header length, end) for each. It then
 * merges replacement items from the Edit with the existing ones and rebuilds meta, udta and moov
 * from the inside out. Because moov changes size, the stco/co64 offsets at or after moov's start
 * are shifted by the difference before the new moov is spliced between the untouched bytes. verify
 * walks the same boxes to confirm every chunk offset falls inside an mdat payload.
 */
package app.syrodor.player.library

import java.io.ByteArrayOutputStream

/**
 * Запись тегов в MP4/M4A: ilst пересобирается внутри moov/udta/meta,
 * после чего смещения чанков (stco/co64) сдвигаются на изменение размера moov.
 */
internal object Mp4Tagger {

    /**
     * Item type codes are written through ISO-8859-1 in box(), so © becomes a single byte and each
     * type stays four bytes long.
     */
    private const val NAM = "©nam"
    private const val ART = "©ART"
    private const val ALB = "©alb"
    private const val GEN = "©gen"
    private const val GNRE = "gnre"
    private const val DAY = "©day"
    private const val TRKN = "trkn"

    /** Разбор подряд идущих коробок в диапазоне [start, end). */
    private fun boxes(data: ByteArray, start: Int, end: Int): List<Box> {
        val out = mutableListOf<Box>()
        var p = start
        // A box header needs at least 8 bytes, so a tail shorter than that is ignored rather than
        // parsed.
        while (p + 8 <= end) {
            var size = readUint32(data, p)
            var header = 8
            // Size 1 means a 64-bit size follows the type, giving a 16-byte header; size 0 means
            // the box runs to the end of the range.
            if (size == 1L) { size = readUint64(data, p + 8); header = 16 }
            else if (size == 0L) size = (end - p).toLong()
            // This rejects a size smaller than its own header or one past the range; for example,
            // size 4 with an 8-byte header fails.
            if (size < header || p + size > end)
                throw IllegalArgumentException("MP4: битая коробка ${type(data, p + 4)}")
            out += Box(type(data, p + 4), p, header, (p + size).toInt())
            p = (p + size).toInt()
        }
        return out
    }

    /**
     * Only the low 32 bits are kept, because toByte truncates each shifted value.
     */
    private fun uint32(n: Long) = byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte())

    /**
     * The size field counts the 8 header bytes plus the payload, so a 10-byte payload gives size
     * 18.
     */
    private fun box(type: String, payload: ByteArray): ByteArray =
        ByteArrayOutputStream(payload.size + 8).apply {
            write(uint32((payload.size + 8).toLong())); write(type.toByteArray(Charsets.ISO_8859_1)); write(payload)
        }.toByteArray()

    /** data-атом: [4 тип=1][4 локаль] + utf-8. */
    private fun textItem(type: String, value: String): ByteArray =
        box(type, box("data", uint32(1) + uint32(0) + value.toByteArray(Charsets.UTF_8)))

    /**
     * The payload is 2 pad bytes, then track and total as 16-bit big-endian values, then 2 pad
     * bytes; no=3, total=12 gives 00 00 00 03 00 0C 00 00. The data type is 0 here, unlike 1 for
     * text items.
     */
    private fun trackItem(no: Int, total: Int): ByteArray {
        val v = byteArrayOf(0, 0, (no shr 8).toByte(), no.toByte(), (total shr 8).toByte(), total.toByte(), 0, 0)
        return box(TRKN, box("data", uint32(0) + uint32(0) + v))
    }

    /**
     * Returns a new array; the input is only read, and offsets are patched in the rebuilt moov
     * copy.
     */
    fun write(file: ByteArray, edit: Id3Writer.Edit): ByteArray {
        val top = boxes(file, 0, file.size)
        require(top.firstOrNull()?.type == "ftyp") { "Не MP4: нет ftyp в начале" }
        // Only stco/co64 tables are shifted later, so files containing moof are refused.
        require(top.none { it.type == "moof" }) { "Фрагментированный MP4 не поддерживается" }
        val moov = top.firstOrNull { it.type == "moov" } ?: error("В MP4 нет moov")
        val moovKids = boxes(file, moov.start + moov.header, moov.end)
        val udta = moovKids.firstOrNull { it.type == "udta" }
        val udtaKids = udta?.let { boxes(file, it.start + it.header, it.end) } ?: emptyList()
        val meta = udtaKids.firstOrNull { it.type == "meta" }
        // meta is a full box, so its 4 version/flags bytes are skipped before its children.
        val metaKids = meta?.let { boxes(file, it.start + it.header + 4, it.end) } ?: emptyList()
        val items = metaKids.firstOrNull { it.type == "ilst" }
            ?.let { boxes(file, it.start + it.header, it.end) } ?: emptyList()

        // trkn.data: [4][4][2 pad][2 трек][2 всего][2 pad]
        var total = 0
        val trknBox = items.firstOrNull { it.type == TRKN }
        if (trknBox != null) {
            val d = boxes(file, trknBox.start + trknBox.header, trknBox.end).firstOrNull { it.type == "data" }
            // The total is reused so that changing only the track number keeps the existing total;
            // it needs 6 payload bytes after the 8-byte type and locale words.
            if (d != null && d.end - (d.start + d.header + 8) >= 6) {
                val p = d.start + d.header + 8
                total = ((file[p + 4].toInt() and 0xff) shl 8) or (file[p + 5].toInt() and 0xff)
            }
        }

        // A key mapped to bytes replaces that item, a key mapped to null deletes it, and an absent
        // key leaves it untouched. Insertion order decides how new items are appended.
        val replace = LinkedHashMap<String, ByteArray?>()
        // A null value leaves the item alone; a value that is blank after trimming removes it.
        fun text(type: String, v: String?) { if (v != null) replace[type] = v.trim().takeIf { it.isNotEmpty() }?.let { textItem(type, it) } }
        text(NAM, edit.title); text(ART, edit.artist); text(ALB, edit.album)
        // Setting a text genre also drops the numeric gnre item, so only ©gen remains.
        if (edit.genre != null) { text(GEN, edit.genre); replace[GNRE] = null }
        // A year or track number of 0 or less deletes the item instead of writing it.
        edit.year?.let { replace[DAY] = if (it > 0) textItem(DAY, it.toString()) else null }
        edit.trackNo?.let { replace[TRKN] = if (it > 0) trackItem(it, total) else null }
        edit.picture?.let {
            // Type 14 marks PNG cover data, and any other image is tagged as type 13.
            val fmt = if (Id3Writer.isPng(it)) 14 else 13
            replace["covr"] = box("covr", box("data", uint32(fmt.toLong()) + uint32(0) + it))
        }

        val newItems = ByteArrayOutputStream()
        val done = HashSet<String>()
        // Kept items stay in place. The first occurrence of a replaced type receives the new
        // bytes, later duplicates are dropped, and deleted types disappear.
        for (item in items) {
            if (item.type in replace) {
                if (done.add(item.type)) replace[item.type]?.let { newItems.write(it) }
            } else newItems.write(file, item.start, item.end - item.start)
        }
        // Types that did not exist before are appended after all original items.
        for ((type, bytes) in replace) if (type !in done) bytes?.let { newItems.write(it) }

        val newMeta = ByteArrayOutputStream().apply {
            write(ByteArray(4))
            val hdlr = metaKids.firstOrNull { it.type == "hdlr" }
            if (hdlr != null) write(file, hdlr.start, hdlr.end - hdlr.start)
            else write(box("hdlr", ByteArray(8) + "mdirappl".toByteArray(Charsets.ISO_8859_1) + ByteArray(9)))
            write(box("ilst", newItems.toByteArray()))
            // сохраняем всё, кроме hdlr/ilst/free, которые будут пересозданы
            for (k in metaKids) if (k.type != "hdlr" && k.type != "ilst" && k.type != "free")
                write(file, k.start, k.end - k.start)
            // 512 bytes of padding are added on every write.
            write(box("free", ByteArray(512)))
        }
        val newUdta = ByteArrayOutputStream().apply {
            // Other udta children keep their order, and the new meta always goes last.
            for (k in udtaKids) if (k.type != "meta") write(file, k.start, k.end - k.start)
            write(box("meta", newMeta.toByteArray()))
        }
        // udta is replaced in place; if moov had none, it is appended at the end.
        val newMoov = ByteArrayOutputStream().apply {
            var placed = false
            for (k in moovKids) {
                if (k.type == "udta") { write(box("udta", newUdta.toByteArray())); placed = true }
                else write(file, k.start, k.end - k.start)
            }
            if (!placed) write(box("udta", newUdta.toByteArray()))
        }.toByteArray().let { box("moov", it) }

        // If the old moov was 5000 bytes and the new one is 5400, delta is 400, and every offset
        // at or after moov's start moves by 400.
        val delta = newMoov.size - (moov.end - moov.start)
        if (delta != 0) shiftChunkOffsets(newMoov, moov.start.toLong(), delta.toLong())

        val out = ByteArrayOutputStream(file.size + delta)
        out.write(file, 0, moov.start)
        out.write(newMoov)
        out.write(file, moov.end, file.size - moov.end)
        return out.toByteArray()
    }

    /** Сдвигает на [delta] все смещения чанков, указывающие на данные после moov. */
    private fun shiftChunkOffsets(moov: ByteArray, moovStart: Long, delta: Long) {
        // Writes big-endian into the moov array in place.
        fun put32(p: Int, v: Long) {
            val b = uint32(v); System.arraycopy(b, 0, moov, p, 4)
        }

        fun walk(start: Int, end: Int) {
            // The walk starts at offset 0, so the first box is moov itself, which is why moov is
            // in the descent list.
            for (b in boxes(moov, start, end)) when (b.type) {
                "moov", "trak", "edts", "mdia", "minf", "stbl" -> walk(b.start + b.header, b.end)
                "stco", "co64" -> {
                    // The 4 version/flags bytes are skipped, then the entry count is read; entries
                    // are 8 bytes for co64 and 4 for stco.
                    val p = b.start + b.header + 4
                    val count = readUint32(moov, p).toInt()
                    val wide = b.type == "co64"
                    for (i in 0 until count) {
                        val at = p + 4 + (if (wide) 8 else 4) * i
                        val v = if (wide) readUint64(moov, at) else readUint32(moov, at)
                        // Offsets before moovStart point to data ahead of moov, which does not
                        // move. With moovStart 40 and delta 400, offset 5440 becomes 5840.
                        if (v >= moovStart) {
                            val nv = v + delta
                            if (wide) {
                                // co64 values are stored as two big-endian 32-bit halves.
                                put32(at, nv ushr 32)
                                put32(at + 4, nv and 0xffffffffL)
                            } else {
                                // stco entries hold only 32 bits, so a shifted offset above
                                // 0xFFFFFFFF is refused.
                                require(nv <= 0xffffffffL) { "MP4 больше 4 ГБ" }
                                put32(at, nv)
                            }
                        }
                    }
                }
            }
        }
        walk(0, moov.size)
    }

    private class Box(val type: String, val start: Int, val header: Int, val end: Int)

    /** Тип коробки по смещению (4-байтный ISO-идентификатор). */
    private fun type(b: ByteArray, off: Int): String =
        String(b, off, 4, Charsets.ISO_8859_1)

    /** 32-битное big-endian беззнаковое (для размеров/смещений в MP4). */
    private fun readUint32(b: ByteArray, off: Int): Long =
        ((b[off].toLong() and 0xFF) shl 24) or ((b[off + 1].toLong() and 0xFF) shl 16) or
        ((b[off + 2].toLong() and 0xFF) shl 8) or (b[off + 3].toLong() and 0xFF)

    /** 64-битное big-endian (co64). */
    private fun readUint64(b: ByteArray, off: Int): Long =
        (readUint32(b, off) shl 32) or readUint32(b, off + 4)

    /**
     * Проверка структуры: ftyp в начале, коробки доходят до конца файла,
     * есть mdat и все смещения чанков (stco/co64) указывают внутрь mdat.
     */
    fun verify(file: ByteArray): Boolean = try {
        // Any exception, such as a malformed box, a missing moov in first() or an out-of-range
        // read, makes the result false.
        val top = boxes(file, 0, file.size)
        val moov = top.first { it.type == "moov" }
        val mdat = top.filter { it.type == "mdat" }

        // ftyp must come first, the top-level boxes must end exactly at the file end, and at least
        // one mdat must exist.
        var ok = top.first().type == "ftyp" && top.last().end == file.size && mdat.isNotEmpty()

        // The walk starts inside moov, so moov is not in this descent list; edts is not entered
        // here.
        fun walk(start: Int, end: Int) {
            for (b in boxes(file, start, end)) when (b.type) {
                "trak", "mdia", "minf", "stbl" -> walk(b.start + b.header, b.end)
                "stco", "co64" -> {
                    val p = b.start + b.header + 4
                    val count = readUint32(file, p).toInt()
                    for (i in 0 until count) {
                        val at = p + 4 + i * if (b.type == "co64") 8 else 4
                        val off = if (b.type == "co64") readUint64(file, at) else readUint32(file, at)
                        // An offset passes only inside some mdat payload; with an mdat at 1000,
                        // header 8 and end 9000, offsets 1008 to 8999 pass.
                        if (mdat.none { off >= it.start + it.header && off < it.end }) ok = false
                    }
                }
            }
        }
        walk(moov.start + moov.header, moov.end)
        ok
    } catch (e: Exception) {
        false
    }

    /**
     * Если перед mp4 стоит ID3v2-тег, отрезает его и возвращает чистый mp4
     * и теги из этого ID3. `null`, если обёртки не было.
     */
    fun unwrapId3(file: ByteArray): Pair<ByteArray, Id3Writer.Edit>? {
        // The value from tagSize is used as the byte offset where the MP4 begins.
        val size = Id3Reader.tagSize(file.copyOfRange(0, minOf(10, file.size)))
        // size + 8 keeps the ftyp header in bounds; the type sits 4 bytes past the size field.
        if (size > 0 && size + 8 <= file.size && type(file, size + 4) == "ftyp") {
            val tag = Id3Reader.parseV2(file.copyOfRange(0, size))
            // If parseV2 returns null, every field of the Edit is null.
            val edit = Id3Writer.Edit(tag?.title, tag?.artist, tag?.album, tag?.genre, tag?.year, tag?.trackNo)
            return file.copyOfRange(size, file.size) to edit
        }
        return null
    }
}
