package app.solrilin.ir

import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * Minimal IPP-over-HTTP client.
 *
 * Requests are written straight to a TCP socket obtained from [newSocket], and
 * the HTTP reply is read and framed by hand.
 */
class IppClient(private val newSocket: () -> Socket) {

    /** A discovered printer: the IPP path to print on and its capabilities. */
    class Printer(
        val path: String,
        val response: IppProtocol.Response,
    ) {
        /** Display name: make and model, else the printer name. */
        val name: String?
            get() = response.string("printer-make-and-model")
                ?: response.string("printer-name")

        /** Supported document formats, lowercased. */
        val formats: List<String>
            get() = response.strings("document-format-supported").map { it.lowercase() }
    }

    /**
     * Work out which IPP endpoint a printer answers on, and what it can print.
     *
     * IPP always lives on 631 but the resource path varies, so each path in
     * [IppProtocol.COMMON_PATHS] is tried in turn: the first one that returns a
     * parsable, successful attribute set wins. A timeout, a non-2xx status, or
     * bytes that aren't IPP move on to the next path; any other I/O error ends
     * the search.
     */
    fun findPrinter(ip: String, connectMs: Int = 2500, readMs: Int = 4000): Printer? {
        for (path in IppProtocol.COMMON_PATHS) {
            val body = IppProtocol.buildGetPrinterAttributes("ipp://$ip:$IPP_PORT$path")
            val reply = try {
                post(ip, path, body, connectMs, readMs)
            } catch (e: SocketTimeoutException) {
                continue
            } catch (e: IOException) {
                // Refused, unreachable, reset — a closed port looks the same
                // whether or not a printer lives at that IP. No point trying
                // the other paths.
                return null
            }
            if (reply != null && reply.status in 200..299) {
                val parsed = IppProtocol.parseResponse(reply.body)
                // An HTTP 2xx still carries an IPP status, and only 0x00xx counts as found.
                if (parsed != null && parsed.ok) return Printer(path, parsed)
            }
        }
        return null
    }

    /** The printer's reply to a Print-Job, or null on a non-2xx status or a non-IPP answer. */
    fun printJob(
        ip: String,
        path: String,
        mime: String,
        jobName: String,
        document: ByteArray,
        connectMs: Int = 4000,
        readMs: Int = 40_000,
    ): IppProtocol.Response? {
        val body = IppProtocol.buildPrintJob("ipp://$ip:$IPP_PORT$path", mime, jobName, document)
        // Unlike findPrinter, I/O errors and timeouts here reach the caller.
        val reply = post(ip, path, body, connectMs, readMs) ?: return null
        if (reply.status !in 200..299) return null
        return IppProtocol.parseResponse(reply.body)
    }

    class HttpReply(val status: Int, val body: ByteArray)

    private fun post(
        ip: String,
        path: String,
        body: ByteArray,
        connectMs: Int,
        readMs: Int,
    ): HttpReply? {
        val socket = newSocket()
        return try {
            socket.connect(InetSocketAddress(ip, IPP_PORT), connectMs)
            socket.soTimeout = readMs
            val out = socket.getOutputStream()
            val head = buildString {
                append("POST ").append(path).append(" HTTP/1.1\r\n")
                append("Host: ").append(ip).append(':').append(IPP_PORT).append("\r\n")
                append("Content-Type: application/ipp\r\n")
                append("Content-Length: ").append(body.size).append("\r\n")
                // The server closes once it has replied, so a reply with no framing still ends at
                // EOF.
                append("Connection: close\r\n")
                append("User-Agent: Radif\r\n")
                append("\r\n")
            }
            out.write(head.toByteArray(Charsets.ISO_8859_1))
            var offs = 0
            while (offs < body.size) {
                // The body goes out in slices of at most 16 KiB.
                val n = minOf(16 * 1024, body.size - offs)
                out.write(body, offs, n)
                offs += n
            }
            out.flush()
            readHttpReply(socket.getInputStream())
        } finally {
            // A failure on close must not replace the reply or the exception already in flight.
            runCatching { socket.close() }
        }
    }

    companion object {
        const val IPP_PORT = 631

        /**
         * Read one HTTP reply, skipping any `100 Continue` informational responses.
         * Returns null when no usable reply came through.
         */
        fun readHttpReply(input: InputStream): HttpReply? {
            val buf = java.io.ByteArrayOutputStream()
            val chunk = ByteArray(8 * 1024)
            try {
                while (true) {
                    val n = input.read(chunk)
                    if (n < 0) break
                    buf.write(chunk, 0, n)
                    // Stop as soon as a complete reply is buffered.
                    if (isComplete(buf.toByteArray())) break
                }
            } catch (e: SocketTimeoutException) {
                // An empty timeout is rethrown so the caller sees no answer at all; findPrinter
                // then moves on to the next path. Any bytes already read are parsed instead.
                if (buf.size() == 0) throw e
                // Some printers never close; what we have is the answer.
            }
            return parseHttpReply(buf.toByteArray())
        }

        private fun headerEnd(data: ByteArray): Int {
            var i = 0
            while (i + 3 < data.size) {
                if (data[i] == '\r'.code.toByte() && data[i + 1] == '\n'.code.toByte() &&
                    data[i + 2] == '\r'.code.toByte() && data[i + 3] == '\n'.code.toByte()
                ) return i
                i++
            }
            return -1
        }

        private fun headersOf(data: ByteArray, end: Int): Map<String, String> =
            String(data, 0, end, Charsets.ISO_8859_1).split("\r\n").drop(1)
                .mapNotNull {
                    val c = it.indexOf(':')
                    // Lines with no colon, or with an empty name, are skipped, and drop(1) removes
                    // the status line. Names are lowercased, and a repeated header keeps its last
                    // value.
                    if (c <= 0) null else it.substring(0, c).trim().lowercase() to
                        it.substring(c + 1).trim()
                }.toMap()

        private fun isComplete(data: ByteArray): Boolean {
            val end = headerEnd(data)
            if (end < 0) return false
            val headers = headersOf(data, end)
            val body = end + 4
            // A 100 is never the whole story — keep reading.
            if (statusOf(data) == 100) return false
            // With Content-Length the reply is done once that many body bytes are buffered. For
            // example, headers ending at index 100 put the body at 104, so Content-Length 10 is
            // complete at 114 bytes.
            headers["content-length"]?.toIntOrNull()?.let { return data.size - body >= it }
            if (headers["transfer-encoding"]?.contains("chunked", true) == true) {
                // Chunked bodies are complete only once the zero-size chunk has arrived, because
                // dechunk returns null until then.
                return dechunk(data, body) != null
            }
            // No framing: the server either closes now or the caller times out.
            return false
        }

        /**
         * A status line that is missing or malformed gives 0. That is neither 100 nor 2xx, so the
         * reply is rejected upstream.
         */
        private fun statusOf(data: ByteArray): Int =
            String(data, 0, minOf(data.size, 64), Charsets.ISO_8859_1)
                .substringBefore("\r\n").split(' ').getOrNull(1)
                ?.toIntOrNull() ?: 0

        private fun dechunk(data: ByteArray, start: Int): ByteArray? {
            val out = java.io.ByteArrayOutputStream()
            var pos = start
            while (true) {
                // size line: hex \r\n
                var eol = -1
                // The loop stops one byte early so data[i + 1] stays in range.
                for (i in pos until data.size - 1) {
                    if (data[i] == '\r'.code.toByte() && data[i + 1] == '\n'.code.toByte()) {
                        eol = i; break
                    }
                }
                if (eol < 0) return null
                val size = String(data, pos, eol - pos, Charsets.ISO_8859_1)
                    .substringBefore(';').trim().toIntOrNull(16) ?: return null
                pos = eol + 2
                if (size == 0) return out.toByteArray()
                // If the chunk's data isn't fully buffered yet, the body is treated as incomplete.
                if (pos + size > data.size) return null
                out.write(data, pos, size)
                // The 2 skips the CRLF that ends each chunk's data. Trailer headers after the last
                // chunk are not read.
                pos += size + 2
            }
        }

        fun parseHttpReply(data: ByteArray): HttpReply? {
            if (data.isEmpty()) return null
            // Skip past any 100 Continue interim replies.
            var body = data
            var offset = 0
            var status = statusOf(body)
            while (status == 100) {
                val end = headerEnd(body)
                if (end < 0) return null
                offset += end + 4
                // Each interim reply is cut off the front so that statusOf and headerEnd read from
                // the start of the next reply.
                body = data.copyOfRange(offset, data.size)
                status = statusOf(body)
            }

            val end = headerEnd(body)
            if (end < 0) return null
            val headers = headersOf(body, end)
            val payload = body.copyOfRange(end + 4, body.size)

            val decoded = if (headers["transfer-encoding"]?.contains("chunked", true) == true) {
                // A chunked body that is still cut short makes the whole reply null rather than
                // returning a partial body.
                dechunk(body, end + 4) ?: return null
            } else {
                val length = headers["content-length"]?.toIntOrNull()
                // A longer payload is trimmed to Content-Length. A shorter one, which is left when
                // a read timed out, is kept as it is.
                if (length != null) payload.copyOfRange(0, minOf(length, payload.size))
                else payload
            }
            return HttpReply(status, decoded)
        }
    }
}
