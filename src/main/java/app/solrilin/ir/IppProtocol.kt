package app.solrilin.ir

import java.io.ByteArrayOutputStream

/**
 * IPP/1.1 (RFC 8010) just far enough to talk to a printer on the LAN:
 * look at its capabilities, and hand it a document.
 */
object IppProtocol {

    private const val TAG_OPERATION = 0x01
    private const val TAG_END = 0x03

    // Attribute value tags.
    private const val TAG_CHARSET = 0x47
    private const val TAG_LANGUAGE = 0x48
    private const val TAG_URI = 0x45
    private const val TAG_KEYWORD = 0x44
    private const val TAG_NAME = 0x42
    private const val TAG_MIME = 0x49

    const val OP_PRINT_JOB = 0x0002
    const val OP_GET_PRINTER_ATTRIBUTES = 0x000B

    /** Write a big-endian 16-bit value. */
    private fun ByteArrayOutputStream.u16(v: Int) {
        write((v ushr 8) and 0xFF)
        write(v and 0xFF)
    }

    /**
     * Lengths are written as 16 bits, so only the low 16 bits of a longer name or value would go
     * out.
     */
    private fun ByteArrayOutputStream.attr(tag: Int, name: String, value: String) {
        val n = name.toByteArray(Charsets.UTF_8)
        val v = value.toByteArray(Charsets.UTF_8)
        write(tag)
        u16(n.size)
        write(n)
        u16(v.size)
        write(v)
    }

    /**
     * A further value for the attribute just named: tag again, name length 0.
     * How a 1-set attribute (requested-attributes) carries more than one member.
     */
    private fun ByteArrayOutputStream.moreValue(tag: Int, value: String) {
        val v = value.toByteArray(Charsets.UTF_8)
        write(tag)
        u16(0)
        u16(v.size)
        write(v)
    }

    private fun ByteArrayOutputStream.header(operation: Int, requestId: Int, printerUri: String) {
        u16(0x0101) // version 1.1
        u16(operation)
        // 32-bit request-id, written as its high and low halves.
        u16((requestId ushr 16) and 0xFFFF)
        // For example, requestId 0x00010002 is written as 0x0001 then 0x0002.
        u16(requestId and 0xFFFF)
        write(TAG_OPERATION)
        // These attributes must be written in this order: charset, then language, then printer
        // URI. RFC 8011 requires the first two to lead the operation group.
        attr(TAG_CHARSET, "attributes-charset", "utf-8")
        attr(TAG_LANGUAGE, "attributes-natural-language", "en")
        attr(TAG_URI, "printer-uri", printerUri)
    }

    /** The query we send before any print attempt: what does this printer eat? */
    fun buildGetPrinterAttributes(printerUri: String, requestId: Int = 1): ByteArray {
        val out = ByteArrayOutputStream()
        out.header(OP_GET_PRINTER_ATTRIBUTES, requestId, printerUri)
        // Only the attributes that are read back.
        val wanted = listOf(
            "printer-make-and-model",
            "printer-name",
            "document-format-supported",
            "printer-state",
        )
        out.attr(TAG_KEYWORD, "requested-attributes", wanted.first())
        // The first value carries the attribute name, and every further one is sent with a
        // zero-length name.
        wanted.drop(1).forEach { out.moreValue(TAG_KEYWORD, it) }
        out.write(TAG_END)
        return out.toByteArray()
    }

    /**
     * The print itself. [document] is the raw bytes to hand over, labelled
     * with [mimeType].
     */
    fun buildPrintJob(
        printerUri: String,
        mimeType: String,
        jobName: String,
        document: ByteArray,
        requestId: Int = 2,
    ): ByteArray {
        val out = ByteArrayOutputStream()
        out.header(OP_PRINT_JOB, requestId, printerUri)
        out.attr(TAG_NAME, "requesting-user-name", "radif")
        // The name is capped at 120 characters, and a blank name falls back to "radif".
        out.attr(TAG_NAME, "job-name", jobName.take(120).ifBlank { "radif" })
        out.attr(TAG_MIME, "document-format", mimeType)
        out.write(TAG_END)
        // The document follows the end tag with no length of its own, so the HTTP Content-Length
        // bounds it.
        out.write(document)
        return out.toByteArray()
    }

    /** A parsed IPP response: status code and attribute values. */
    class Response(
        val status: Int,
        val attributes: Map<String, List<ByteArray>>,
    ) {
        /** 0x0000–0x00FF means the operation was accepted. */
        val ok: Boolean get() = status < 0x0100

        /** Every value of a multi-valued attribute, as text. */
        fun strings(name: String): List<String> =
            attributes[name].orEmpty().map { String(it, Charsets.UTF_8) }

        /**
         * A blank value counts as missing, so Printer.name falls through to printer-name.
         */
        fun string(name: String): String? = strings(name).firstOrNull()?.takeIf { it.isNotBlank() }
    }

    /** Parse a response body. Null when it isn't IPP at all — e.g. an HTTP error page. */
    fun parseResponse(body: ByteArray): Response? {
        // 9 bytes is the 8-byte header (version, status, request-id) plus at least one tag.
        if (body.size < 9) return null
        // Only IPP major versions 1 and 2 are accepted.
        if ((body[0].toInt() and 0xFF) !in 1..2) return null
        // Status sits at bytes 2–3. The request-id at 4–7 is not checked, and attributes start at
        // 8.
        val status = body.u16(2)
        val attrs = LinkedHashMap<String, MutableList<ByteArray>>()
        var i = 8
        var current: String? = null

        while (i < body.size) {
            val tag = body[i].toInt() and 0xFF
            i++
            when {
                tag == TAG_END -> {
                    // Anything after the end tag is ignored.
                    i = body.size
                }
                // Group delimiter tags carry no value.
                tag <= 0x05 -> current = null
                else -> {
                    if (i + 2 > body.size) return null
                    val nameLen = body.u16(i); i += 2
                    // This bounds check also covers the 2-byte value length read below.
                    if (i + nameLen + 2 > body.size) return null
                    // A zero-length name marks a further value of the attribute named last.
                    if (nameLen > 0) current = String(body, i, nameLen, Charsets.UTF_8)
                    i += nameLen
                    val valueLen = body.u16(i); i += 2
                    if (i + valueLen > body.size) return null
                    val value = body.copyOfRange(i, i + valueLen)
                    i += valueLen
                    // Values of the same name from different groups are merged into one list, in
                    // arrival order.
                    current?.let { attrs.getOrPut(it) { mutableListOf() }.add(value) }
                }
            }
        }
        return Response(status, attrs)
    }

    /**
     * The value is read big-endian, and callers check bounds before calling.
     */
    private fun ByteArray.u16(offset: Int): Int =
        ((this[offset].toInt() and 0xFF) shl 8) or (this[offset + 1].toInt() and 0xFF)

    /** Resource paths tried in order when looking for a printer's IPP endpoint. */
    val COMMON_PATHS: List<String> = listOf("/ipp/print", "/ipp", "/ipp/printer", "/")

    /** 0x040A: client-error-document-format-not-supported. */
    const val STATUS_FORMAT_NOT_SUPPORTED = 0x040A
}
