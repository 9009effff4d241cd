package app.solrilin.ir

import kotlin.math.roundToInt

/**
 * Command framing and job building for cat thermal printers.
 */
object CatPrinterProtocol {

    /** Printer head width in pixels. */
    const val PRINT_WIDTH = 384

    /**
     * Frame: `51 78 <cmd> 00 <len lo> <len hi> <payload…> <crc8> FF`.
     * The CRC is CRC-8 (poly 0x07, init 0) over the payload only.
     */
    private val CRC_TABLE: IntArray = IntArray(256) { byte ->
        var crc = byte
        repeat(8) {
            // Shifts within 8 bits. When bit 7 was set, the polynomial 0x07 is folded in.
            crc = if (crc and 0x80 != 0) ((crc shl 1) and 0xFF) xor 0x07
            else (crc shl 1) and 0xFF
        }
        crc
    }

    private fun crc8(data: ByteArray): Int {
        var crc = 0
        // Each byte is indexed by the running CRC xor the unsigned byte. An empty payload leaves
        // the CRC at 0.
        data.forEach { byte -> crc = CRC_TABLE[(crc xor (byte.toInt() and 0xFF)) and 0xFF] }
        return crc
    }

    private fun command(id: Int, payload: ByteArray): ByteArray {
        val frame = ByteArray(8 + payload.size)
        frame[0] = 0x51
        frame[1] = 0x78
        frame[2] = id.toByte()
        frame[3] = 0x00
        // The length is written low byte first, and only the low 16 bits of the size are kept.
        frame[4] = (payload.size and 0xFF).toByte()
        frame[5] = ((payload.size shr 8) and 0xFF).toByte()
        payload.copyInto(frame, 6)
        // The CRC covers the payload only, never the header bytes.
        frame[6 + payload.size] = crc8(payload).toByte()
        frame[7 + payload.size] = 0xFF.toByte()
        return frame
    }

    /** [0x51, 0x78, 0xA3, …] — asks the printer its state. */
    private val GET_DEV_STATE: ByteArray = command(0xA3, byteArrayOf(0x00))

    /** [0x51, 0x78, 0xA4, …] — sets print quality to 200 dpi. */
    private val SET_QUALITY_200_DPI: ByteArray = command(0xA4, byteArrayOf(0x32))

    /** Notification frame the printer sends when it is ready. */
    val READY_NOTIFICATION = byteArrayOf(
        0x51, 0x78, 0xAE.toByte(), 0x01, 0x01, 0x00, 0x00, 0x00, 0xFF.toByte(),
    )

    /**
     * Run-length encodes a row: each byte holds a run length ≤ 127 with
     * its colour in bit 7; longer runs split into several same-colour
     * bytes.
     */
    internal fun runLengthEncode(row: BooleanArray): ByteArray {
        val out = ArrayList<Byte>()
        var x = 0
        while (x < row.size) {
            val black = row[x]
            var run = 0
            // The run always counts at least the pixel at x, so the outer loop always advances.
            while (x + run < row.size && row[x + run] == black) run++
            var remaining = run
            while (remaining > 0) {
                // Example: a 300-pixel white run becomes the bytes 127, 127, 46, all with bit 7
                // clear.
                val chunk = minOf(remaining, 127)
                out.add(((if (black) 0x80 else 0x00) or chunk).toByte())
                remaining -= chunk
            }
            x += run
        }
        return out.toByteArray()
    }

    /** The raw 1-bit packing the `A2` row command takes. */
    internal fun packRow(row: BooleanArray): ByteArray {
        val bytes = ByteArray((row.size + 7) / 8)
        for (i in row.indices) {
            // Pixel i goes in byte i/8 at bit i%8, least significant bit first. For example, pixel
            // 9 sets bit 1 of byte 1. A 384-pixel row packs to 48 bytes.
            if (row[i]) bytes[i / 8] = (bytes[i / 8].toInt() or (1 shl (i % 8))).toByte()
        }
        return bytes
    }

    /**
     * One printed row: run-length `BF` when the encoding is at most 48
     * bytes, the raw `A2` write otherwise.
     */
    internal fun printRow(row: BooleanArray): ByteArray {
        val rle = runLengthEncode(row)
        // A full 384-pixel row packs raw to 48 bytes, so run-length is kept only when it is no
        // larger.
        return if (rle.size > 48)
            command(0xA2, packRow(row))
        else
            command(0xBF, rle)
    }

    private fun setEnergy(value: Int): ByteArray =
        command(0xAF, byteArrayOf(((value shr 8) and 0xFF).toByte(), (value and 0xFF).toByte()))

    private fun applyEnergy(): ByteArray = command(0xBE, byteArrayOf(0x01))

    /**
     * Only the low 8 bits of amount are sent.
     */
    private fun feedPaper(amount: Int): ByteArray = command(0xBD, byteArrayOf((amount and 0xFF).toByte()))

    private val LATTICE_START: ByteArray = command(
        0xA6,
        byteArrayOf(0xAA.toByte(), 0x55, 0x17, 0x38, 0x44, 0x5F, 0x5F, 0x5F, 0x44, 0x38, 0x2C),
    )

    private val LATTICE_END: ByteArray = command(
        0xA6,
        byteArrayOf(0xAA.toByte(), 0x55, 0x17, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x17),
    )

    private val SET_PAPER: ByteArray = command(0xA1, byteArrayOf(0x30, 0x00))

    private const val ENERGY = 0xFFFF
    private const val FEED_AFTER = 0x19

    /**
     * A complete job: init → rows → feed → paper setup → stop, with a
     * device-state query at both ends.
     */
    fun buildJob(rows: List<BooleanArray>): ByteArray {
        // There are 11 fixed frames around the rows, plus one spare slot.
        val frames = ArrayList<ByteArray>(rows.size + 12)
        frames.add(GET_DEV_STATE)
        frames.add(SET_QUALITY_200_DPI)
        frames.add(setEnergy(ENERGY))
        frames.add(applyEnergy())
        frames.add(LATTICE_START)
        rows.forEach { frames.add(printRow(it)) }
        frames.add(feedPaper(FEED_AFTER))
        repeat(3) { frames.add(SET_PAPER) }
        frames.add(LATTICE_END)
        frames.add(GET_DEV_STATE)
        val out = ByteArray(frames.sumOf { it.size })
        var offset = 0
        frames.forEach { frame ->
            frame.copyInto(out, offset)
            offset += frame.size
        }
        return out
    }

    /**
     * Extracts the `GS v 0` raster blocks of an ESC/POS payload as
     * scan-line rows; blocks whose width differs from the first one are
     * skipped. Returns null when the payload holds no readable raster.
     */
    fun rowsFromEscPos(payload: ByteArray): List<BooleanArray>? {
        val blocks = ArrayList<ByteArray>()
        var i = 0
        var headerBits = 0
        // Eight header bytes are needed: 1D 76 30, a mode byte that is ignored, then width in
        // bytes and height, both little-endian.
        while (i + 8 <= payload.size) {
            if (!(payload[i] == 0x1D.toByte() && payload[i + 1] == 0x76.toByte() && payload[i + 2] == 0x30.toByte())) {
                i++
                continue
            }
            val widthBytes = (payload[i + 4].toInt() and 0xFF) or ((payload[i + 5].toInt() and 0xFF) shl 8)
            val height = (payload[i + 6].toInt() and 0xFF) or ((payload[i + 7].toInt() and 0xFF) shl 8)
            val dataStart = i + 8
            // Computed in Long because widthBytes * height can reach 65535 * 65535, which
            // overflows Int.
            val blockEnd = dataStart.toLong() + widthBytes.toLong() * height
            // A zero-sized or truncated block stops the scan, but rows already collected are still
            // returned.
            if (widthBytes == 0 || height == 0 || blockEnd > payload.size) break
            // The first block's width, in pixels, becomes the width every later block must match.
            if (headerBits == 0) headerBits = widthBytes * 8
            if (widthBytes * 8 == headerBits) {
                for (y in 0 until height) {
                    val start = dataStart + y * widthBytes
                    blocks.add(payload.copyOfRange(start, start + widthBytes))
                }
            }
            // Jumps past every well-formed block, including those skipped for a different width.
            i = blockEnd.toInt()
        }
        // Null when no block of the first width held any rows.
        if (blocks.isEmpty() || headerBits == 0) return null
        return fitToHead(blocks, headerBits)
    }

    /**
     * ESC/POS raster is read most significant bit first, so pixel 0 is bit 7 of byte 0. This is
     * the reverse of packRow.
     */
    private fun isBlack(row: ByteArray, x: Int): Boolean =
        (row[x / 8].toInt() shr (7 - x % 8)) and 1 == 1

    /**
     * Fits rows to the 384 px head: narrower bands are centred; wider
     * ones are downscaled, each output pixel black when at least half of
     * the source pixels it covers are black.
     */
    private fun fitToHead(source: List<ByteArray>, width: Int): List<BooleanArray> {
        if (width <= PRINT_WIDTH) {
            // Example: a 256-pixel band gets 64 blank pixels on each side.
            val padding = (PRINT_WIDTH - width) / 2
            return source.map { bits ->
                BooleanArray(PRINT_WIDTH) { x -> x >= padding && x - padding < width && isBlack(bits, x - padding) }
            }
        }
        // Example: a 576-pixel source gives scale 1.5. Each output pixel then covers 1 or 2 source
        // columns, and 300 source rows become 200.
        val scale = width.toDouble() / PRINT_WIDTH
        // At least one row is produced, even for a very short source.
        val outHeight = maxOf(1, (source.size / scale).roundToInt())
        return List(outHeight) { y ->
            val sy0 = minOf((y * scale).toInt(), source.size - 1)
            // Every output cell covers at least one source row and column, clamped to the source
            // size so reads stay in bounds.
            val sy1 = minOf(maxOf(sy0 + 1, ((y + 1) * scale).toInt()), source.size)
            BooleanArray(PRINT_WIDTH) { x ->
                val sx0 = (x * scale).toInt()
                val sx1 = minOf(maxOf(sx0 + 1, ((x + 1) * scale).toInt()), width)
                var black = 0
                var total = 0
                for (sy in sy0 until sy1) {
                    val row = source[sy]
                    for (sx in sx0 until sx1) {
                        total++
                        if (isBlack(row, sx)) black++
                    }
                }
                // Ties count as black: one black pixel out of two prints black.
                total > 0 && black * 2 >= total
            }
        }
    }
}
