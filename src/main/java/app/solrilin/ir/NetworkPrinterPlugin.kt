/*
 * Gives the JavaScript side, through Capacitor plugin methods, five network jobs: streaming raw
 * bytes to a printer over TCP, checking that it can be reached, scanning the local subnet for
 * printers, querying IPP details and printing PDFs over IPP. Each plugin method first checks its
 * arguments on the calling thread and rejects at once if they are bad. It then queues the network
 * work on one single-thread executor, so these calls run one after another. Sockets opened here,
 * and those made by the factory handed to IppClient, go through bindToLocalNetwork. IPP printing
 * tries the PDF first and falls back to rendered JPEG pages. Each failure maps to a stable error
 * code with a Persian message.
 */
package app.solrilin.ir

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.ParcelFileDescriptor
import android.util.Base64
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Capacitor bridge to send raw bytes to a network printer over TCP, scan the
 * local network for printers, and print PDFs over IPP.
 */
@CapacitorPlugin(name = "NetworkPrinter")
class NetworkPrinterPlugin : Plugin() {

    /** IPP client whose sockets are bound to the local Wi‑Fi/Ethernet network. */
    private val ippClient: IppClient = IppClient { Socket().also { bindToLocalNetwork(it) } }

    companion object {
        /** Upper bound on raw payloads. */
        private const val MAX_PAYLOAD_BYTES = 6 * 1024 * 1024
        /**
         * Default bytes per write in print. The caller's chunkSize overrides it and is clamped to
         * 64..16384.
         */
        private const val CHUNK_SIZE = 4096
        /**
         * Default pause between chunks in print. The caller's chunkDelayMs overrides it, clamped
         * to 0..200 ms.
         */
        private const val CHUNK_DELAY_MS = 20L
        /**
         * Wait between the two connect attempts in connectWithRetry.
         */
        private const val CONNECT_RETRY_DELAY_MS = 600L
        /**
         * Per-attempt connect timeout. With one retry, a dead host can hold the executor for about
         * 5000 + 600 + 5000 ms.
         */
        private const val CONNECT_TIMEOUT_MS = 5000
        /**
         * Read timeout set on the socket once it is connected.
         */
        private const val SO_TIMEOUT_MS = 10_000
        /** Pause after half-closing the output so the printer can finish reading. */
        private const val FLUSH_GRACE_MS = 250L
        /** Parallel TCP connect attempts during LAN discovery. */
        private const val DISCOVER_THREADS = 48
        /**
         * Per-port connect timeout during discovery. probeHost can spend up to twice this on two
         * ports before any IPP name lookup.
         */
        private const val DISCOVER_CONNECT_MS = 600

        /** Hard wall‑clock cap for the whole discovery scan. */
        private const val DISCOVER_TOTAL_MS = 15_000L

        /** IPP (RFC 8011) port. */
        private const val IPP_PORT = 631

        /** Connect timeout for the IPP port probe in [check]. */
        private const val IPP_PROBE_MS = 700

        /** Raster rendering density for IPP-escalated JPEG pages. */
        private const val JPEG_DPI = 200.0
        /** Maximum number of PDF pages rendered to JPEG; more is refused. */
        private const val MAX_JPEG_PAGES = 20
    }

    /** Single-thread queue so we never block the Capacitor bridge thread. */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    @PluginMethod
    fun print(call: PluginCall) {
        // A missing ip becomes an empty string, so null and blank both end in INVALID_IP.
        val ip = call.getString("ip")?.trim().orEmpty()
        // A missing port becomes -1, which falls outside 1..65535 and is rejected as INVALID_PORT.
        val port = call.getInt("port") ?: -1
        val dataBase64 = call.getString("dataBase64").orEmpty()
        // Clamped, for example: 10 becomes 64, 100000 becomes 16384, and an absent value becomes
        // CHUNK_SIZE (4096).
        val chunkSize = (call.getInt("chunkSize") ?: CHUNK_SIZE).coerceIn(64, 16384)
        // Clamped to 0..200 ms; 0 turns the inter-chunk sleep off entirely.
        val chunkDelayMs = (call.getInt("chunkDelayMs") ?: CHUNK_DELAY_MS.toInt())
            .coerceIn(0, 200).toLong()

        if (ip.isEmpty()) {
            call.reject("آدرس IP چاپگر الزامی است.", "INVALID_IP"); return
        }
        if (port !in 1..65535) {
            call.reject("پورت باید بین ۱ تا ۶۵۵۳۵ باشد.", "INVALID_PORT"); return
        }
        if (dataBase64.isEmpty()) {
            call.reject("داده چاپ خالی است.", "INVALID_DATA"); return
        }

        // Base64.decode throws IllegalArgumentException on malformed input such as bad padding;
        // that becomes INVALID_BASE64.
        val payload = try {
            Base64.decode(dataBase64, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            call.reject("قالب داده چاپ نامعتبر است.", "INVALID_BASE64"); return
        }
        // A non-empty string can still decode to zero bytes, so emptiness is checked again after
        // decoding.
        if (payload.isEmpty()) {
            call.reject("داده چاپ پس از رمزگشایی خالی است.", "EMPTY_PAYLOAD"); return
        }
        // The size limit (6 MiB, 6,291,456 bytes) is applied to the decoded bytes, not to the
        // Base64 text.
        if (payload.size > MAX_PAYLOAD_BYTES) {
            call.reject("حجم داده چاپ بیش از حد مجاز است.", "PAYLOAD_TOO_LARGE"); return
        }

        // The socket work runs on the executor so the bridge thread returns at once; the call is
        // settled later from that thread.
        executor.execute {
            // Nullable so the finally block closes whatever was opened, even when connecting
            // threw.
            var socket: Socket? = null
            try {
                socket = connectWithRetry(ip, port)
                val output = socket.getOutputStream()

                // Walks the payload in chunks. For example, 10,000 bytes with a 4096 chunk size
                // writes 4096, 4096, then 1808 bytes, with two sleeps and none after the last
                // chunk.
                var offset = 0
                while (offset < payload.size) {
                    val next = minOf(chunkSize, payload.size - offset)
                    output.write(payload, offset, next)
                    // Each chunk is flushed before the pause, so the delay spaces out what
                    // actually reaches the socket.
                    output.flush()
                    offset += next
                    // Pause between chunks.
                    if (offset < payload.size && chunkDelayMs > 0) {
                        try {
                            Thread.sleep(chunkDelayMs)
                        } catch (e: InterruptedException) {
                            // Interrupted: stop streaming and report cancellation.
                            Thread.currentThread().interrupt()
                            call.reject("ارسال چاپ قطع شد.", "PRINT_CANCELLED")
                            // Leaves the task without resolving; the finally block below still
                            // closes the socket.
                            return@execute
                        }
                    }
                }

                // Half-close so the printer sees end-of-job, then give it a moment to read.
                try {
                    // Sending FIN while keeping the socket open lets the printer see end of data.
                    // Closing immediately after the sleep could cut off bytes it has not read yet.
                    socket.shutdownOutput()
                    Thread.sleep(FLUSH_GRACE_MS)
                } catch (_: Exception) {
                }

                // bytesWritten is always the full payload size, because the loop only exits after
                // writing everything.
                val result = JSObject().apply {
                    put("success", true)
                    put("bytesWritten", payload.size)
                }
                call.resolve(result)
            } catch (e: UnknownHostException) {
                // UnknownHostException, ConnectException and SocketTimeoutException are all
                // IOException subclasses. Their handlers must stay above the IOException one, or
                // they would never be reached.
                call.reject("آدرس IP چاپگر نامعتبر است یا در شبکه پیدا نشد.", "UNKNOWN_HOST")
            } catch (e: ConnectException) {
                call.reject(
                    "اتصال به چاپگر برقرار نشد. IP، پورت و روشن بودن چاپگر را بررسی کنید.",
                    "CONNECT_REFUSED",
                )
            } catch (e: SocketTimeoutException) {
                call.reject(
                    "چاپگر در زمان مشخص پاسخ نداد. شبکه یا چاپگر را بررسی کنید.",
                    "SOCKET_TIMEOUT",
                )
            } catch (e: IOException) {
                call.reject(
                    "خطای شبکه هنگام ارسال به چاپگر: ${e.message ?: "نامشخص"}",
                    "PRINT_IO_ERROR",
                )
            } catch (e: Exception) {
                call.reject(e.message ?: "خطای ناشناخته چاپ", "PRINT_ERROR")
            } finally {
                try {
                    // Runs on success, failure and cancellation alike, so no path leaves the
                    // socket open.
                    socket?.close()
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Reachability probe for the printer settings UI.
     * Uses the same connection retry as printing.
     */
    @PluginMethod
    fun check(call: PluginCall) {
        val ip = call.getString("ip")?.trim().orEmpty()
        val port = call.getInt("port") ?: -1

        if (ip.isEmpty()) {
            call.reject("آدرس IP چاپگر الزامی است.", "INVALID_IP"); return
        }
        if (port !in 1..65535) {
            call.reject("پورت باید بین ۱ تا ۶۵۵۳۵ باشد.", "INVALID_PORT"); return
        }

        executor.execute {
            // Taken before connecting, so latencyMs includes the retry pause. A refused first
            // attempt adds at least 600 ms.
            val started = System.currentTimeMillis()
            var socket: Socket? = null
            try {
                // The socket is only opened to prove reachability; nothing is written to it.
                socket = connectWithRetry(ip, port)
                val result = JSObject().apply {
                    put("reachable", true)
                    // Computed before officePrinter because apply runs its statements in order, so
                    // the IPP probe time is not included in latencyMs.
                    put("latencyMs", System.currentTimeMillis() - started)
                    // Whether the host also answers on the IPP port.
                    put("officePrinter", isOfficePrinter(ip))
                }
                call.resolve(result)
            } catch (e: UnknownHostException) {
                call.reject("آدرس IP چاپگر نامعتبر است یا در شبکه پیدا نشد.", "UNKNOWN_HOST")
            } catch (e: ConnectException) {
                call.reject(
                    "اتصال به چاپگر برقرار نشد. IP، پورت و روشن بودن چاپگر را بررسی کنید.",
                    "CONNECT_REFUSED",
                )
            } catch (e: SocketTimeoutException) {
                call.reject(
                    "چاپگر در زمان مشخص پاسخ نداد. شبکه یا چاپگر را بررسی کنید.",
                    "SOCKET_TIMEOUT",
                )
            } catch (e: IOException) {
                call.reject(
                    "خطای شبکه هنگام اتصال به چاپگر: ${e.message ?: "نامشخص"}",
                    "PRINT_IO_ERROR",
                )
            } catch (e: Exception) {
                call.reject(e.message ?: "خطای ناشناخته اتصال", "PRINT_ERROR")
            } finally {
                try {
                    socket?.close()
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Scans the current Wi‑Fi/Ethernet subnet (prefix clamped to /24–/30) for
     * hosts exposing [port] or answering IPP (631).
     */
    @PluginMethod
    fun discover(call: PluginCall) {
        // With no port given, the scan looks for the common raw-print port 9100.
        val port = call.getInt("port") ?: 9100
        if (port !in 1..65535) {
            call.reject("پورت باید بین ۱ تا ۶۵۵۳۵ باشد.", "INVALID_PORT"); return
        }

        executor.execute {
            // Runs on the executor because it queries ConnectivityManager.
            val local = localIpv4()
            if (local == null) {
                call.reject(
                    "گوشی به Wi‑Fi وصل نیست. به همان شبکهٔ چاپگر وصل شوید.",
                    "NO_LOCAL_NETWORK",
                )
                return@execute
            }
            val (localInt, raw) = local
            // Clamping bounds the scan. A /16 network is scanned as its /24 (254 hosts, not
            // 65,534), and /31 or /32 are widened to /30.
            val maskedPrefix = raw.coerceIn(24, 30)
            val hostBits = 32 - maskedPrefix
            val netInt = (-1 shl hostBits) and localInt
            // Minus 2 leaves out the network and broadcast addresses; a /30 yields 2 candidates.
            val hostCount = (1 shl hostBits) - 2

            // A private pool separate from the single-thread executor, so up to 48 probes run at
            // once while the executor task waits on them.
            val pool = Executors.newFixedThreadPool(DISCOVER_THREADS)
            try {
                // Every probe is submitted up front; the device's own address is filtered out, so
                // a /24 scan submits 253 probes.
                val futures = (1..hostCount)
                    .map { it + netInt }
                    .filter { it != localInt }
                    .map { candidate ->
                        pool.submit(Callable { probeHost(intToIp(candidate), port) })
                    }
                // The 15 s budget starts after submission and covers waiting on all futures
                // together.
                val deadline = System.currentTimeMillis() + DISCOVER_TOTAL_MS
                val found = mutableListOf<JSObject>()
                // Futures are awaited in submission order, and each get waits only for the time
                // left. Once the budget is spent, the loop stops and the remaining results,
                // finished or not, are dropped.
                for (future in futures) {
                    val left = deadline - System.currentTimeMillis()
                    // Time budget exhausted: report what was found so far.
                    if (left <= 0) break
                    try {
                        // probeHost returns null when neither port is open, so such hosts add
                        // nothing.
                        future.get(left, TimeUnit.MILLISECONDS)?.let { found.add(it) }
                    } catch (_: Exception) {
                        // A failed or timed-out probe is not an error for the scan.
                    }
                }

                val arr = JSArray()
                // Since the prefix is at least /24, every candidate shares its first three octets.
                // Sorting by the last octet alone therefore gives full address order.
                found
                    .sortedBy {
                        it.optString("ip").substringAfterLast('.').toIntOrNull() ?: 0
                    }
                    .forEach { arr.put(it) }
                call.resolve(
                    JSObject()
                        .put("printers", arr)
                        .put("subnet", "${intToIp(netInt)}/$maskedPrefix")
                )
            } catch (e: Exception) {
                call.reject(e.message ?: "جستجوی شبکه ناموفق بود.", "DISCOVER_FAILED")
            } finally {
                // Interrupts probes still running after a break or failure, so they do not outlive
                // the call.
                pool.shutdownNow()
            }
        }
    }

    /** Probes one host: the print port, plus IPP 631 and, if open, the printer's name. */
    private fun probeHost(ip: String, port: Int): JSObject? {
        // latencyMs covers both port probes, not a single connect.
        val started = System.currentTimeMillis()
        val portOpen = isPortOpen(ip, port, DISCOVER_CONNECT_MS)
        // When scanning the IPP port itself, reuse the first probe.
        val officePrinter = if (port == IPP_PORT) portOpen else isPortOpen(ip, IPP_PORT, DISCOVER_CONNECT_MS)
        // A host is reported if either the requested port or the IPP port accepts a connection.
        if (!portOpen && !officePrinter) return null
        val result = JSObject()
            .put("ip", ip)
            .put("port", port)
            .put("latencyMs", System.currentTimeMillis() - started)
            .put("officePrinter", officePrinter)
        // Ask the IPP endpoint for the printer's name.
        if (officePrinter) {
            // Any exception from the lookup, or a null name, just leaves the entry without a name
            // field; discovery carries on.
            runCatching { ippClient.findPrinter(ip, 1_200, 1_500)?.name }
                .getOrNull()
                ?.let { result.put("name", it) }
        }
        return result
    }

    /**
     * A fresh socket per probe. Any failure (bind, resolve, refuse, timeout) counts as closed.
     */
    private fun isPortOpen(ip: String, port: Int, timeoutMs: Int): Boolean {
        val socket = Socket()
        return try {
            // Binding must happen before connect for the network choice to take effect.
            bindToLocalNetwork(socket)
            socket.connect(InetSocketAddress(ip, port), timeoutMs)
            true
        } catch (_: Exception) {
            false
        } finally {
            try {
                socket.close()
            } catch (_: Exception) {
            }
        }
    }

    /** Reads printer identity and supported formats over IPP (port 631). */
    @PluginMethod
    fun ippInfo(call: PluginCall) {
        val ip = call.getString("ip")?.trim().orEmpty()
        if (ip.isEmpty()) {
            call.reject("آدرس IP چاپگر الزامی است.", "INVALID_IP"); return
        }
        executor.execute {
            val started = System.currentTimeMillis()
            try {
                // Blocks on the executor thread; a null result means no IPP printer answered at
                // this address.
                val target = ippClient.findPrinter(ip)
                val result = JSObject()
                if (target == null) {
                    // No IPP printer found: report whether the IPP port is open.
                    result.put("reachable", false)
                    // Tells the UI whether the IPP port is closed, or open with no printer
                    // answering IPP.
                    result.put("portOpen", isPortOpen(ip, IPP_PORT, 1500))
                } else {
                    val formats = target.formats
                    result.put("reachable", true)
                    result.put("latencyMs", System.currentTimeMillis() - started)
                    target.name?.let { result.put("name", it) }
                    // An empty format list means unknown, not unsupported.
                    result.put("canPdf", formats.isEmpty() || "application/pdf" in formats)
                    result.put("canJpeg", formats.isEmpty() || "image/jpeg" in formats)
                    // The printer path found by findPrinter, the same value printPdfOverIpp sends
                    // jobs to.
                    result.put("path", target.path)
                }
                call.resolve(result)
            } catch (e: Exception) {
                // Every failure here, network ones included, is reported as PRINT_ERROR without
                // further classification.
                call.reject(e.message ?: "خطای ناشناخته اتصال", "PRINT_ERROR")
            }
        }
    }

    /**
     * Sends one PDF to a printer over IPP, falling back to rendered JPEG
     * pages when the printer does not accept PDF.
     */
    @PluginMethod
    fun ippPrint(call: PluginCall) {
        val ip = call.getString("ip")?.trim().orEmpty()
        val dataBase64 = call.getString("dataBase64").orEmpty()
        // A blank or missing jobName falls back to "radif"; JPEG fallback jobs append a page
        // number to it.
        val jobName = call.getString("jobName").orEmpty().ifBlank { "radif" }

        if (ip.isEmpty()) {
            call.reject("آدرس IP چاپگر الزامی است.", "INVALID_IP"); return
        }
        // An empty or missing dataBase64 decodes to an empty array and is then rejected as EMPTY.
        val pdf = try {
            Base64.decode(dataBase64, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            call.reject("قالب فایل چاپ نامعتبر است.", "INVALID_BASE64"); return
        }
        if (pdf.isEmpty()) {
            call.reject("فایل چاپ خالی است.", "EMPTY")
            return
        }
        // The cap here is 24 MiB (25,165,824 bytes) of decoded PDF, separate from the raw print
        // limit.
        if (pdf.size > 24 * 1024 * 1024) {
            call.reject("حجم فایل چاپ زیاد است.", "TOO_LARGE")
            return
        }

        executor.execute {
            try {
                // printPdfOverIpp either returns the result object or throws; nothing is settled
                // inside it.
                call.resolve(printPdfOverIpp(ip, pdf, jobName))
            } catch (e: IppFailure) {
                // IppFailure already carries a Persian message and code, which are passed through
                // unchanged.
                call.reject(e.message, e.code)
            } catch (e: ConnectException) {
                call.reject(
                    "اتصال به چاپگر برقرار نشد. IP و روشن بودن چاپگر را بررسی کنید.",
                    "CONNECT_REFUSED",
                )
            } catch (e: SocketTimeoutException) {
                call.reject(
                    "چاپگر در زمان مشخص پاسخ نداد. شبکه یا چاپگر را بررسی کنید.",
                    "SOCKET_TIMEOUT",
                )
            } catch (e: IOException) {
                call.reject(
                    "خطای شبکه هنگام ارسال به چاپگر: ${e.message ?: "نامشخص"}",
                    "PRINT_IO_ERROR",
                )
            } catch (e: Exception) {
                call.reject(e.message ?: "خطای ناشناخته چاپ", "PRINT_ERROR")
            }
        }
    }

    /** Generates and prints a one-page A4 "connection success" test page over IPP. */
    @PluginMethod
    fun ippPrintTestPage(call: PluginCall) {
        val ip = call.getString("ip")?.trim().orEmpty()
        if (ip.isEmpty()) {
            call.reject("آدرس IP چاپگر الزامی است.", "INVALID_IP"); return
        }
        executor.execute {
            try {
                // The test page is built on the executor thread and sent through the same
                // PDF-or-JPEG path as ippPrint.
                call.resolve(printPdfOverIpp(ip, buildTestPagePdf(), "radif-test"))
            } catch (e: IppFailure) {
                call.reject(e.message, e.code)
            } catch (e: ConnectException) {
                call.reject(
                    "اتصال به چاپگر برقرار نشد. IP و روشن بودن چاپگر را بررسی کنید.",
                    "CONNECT_REFUSED",
                )
            } catch (e: SocketTimeoutException) {
                call.reject(
                    "چاپگر در زمان مشخص پاسخ نداد. شبکه یا چاپگر را بررسی کنید.",
                    "SOCKET_TIMEOUT",
                )
            } catch (e: IOException) {
                call.reject(
                    "خطای شبکه هنگام ارسال به چاپگر: ${e.message ?: "نامشخص"}",
                    "PRINT_IO_ERROR",
                )
            } catch (e: Exception) {
                call.reject(e.message ?: "خطای ناشناخته چاپ", "PRINT_ERROR")
            }
        }
    }

    /**
     * Shared IPP print path: find the printer, send the PDF if it may accept
     * PDF, otherwise (or on a document-format refusal) send rendered JPEG pages.
     */
    private fun printPdfOverIpp(ip: String, pdf: ByteArray, jobName: String): JSObject {
        // findPrinter is unconditional, so each print starts with a fresh printer lookup.
        val target = ippClient.findPrinter(ip)
            ?: throw IppFailure(
                "این چاپگر چاپ مستقیم با IP را پشتیبانی نمی‌کند یا IP درست نیست. از «چاپ با پنجرهٔ اندروید» استفاده کنید.",
                "IPP_UNAVAILABLE",
            )
        val formats = target.formats
        // Examples: an empty format list allows both; ["image/jpeg"] skips the PDF attempt and
        // goes straight to JPEG; ["text/plain"] fails with IPP_NO_FORMAT.
        val canPdf = formats.isEmpty() || "application/pdf" in formats
        val canJpeg = formats.isEmpty() || "image/jpeg" in formats
        if (!canPdf && !canJpeg) {
            throw IppFailure(
                "این چاپگر نه PDF می‌پذیرد نه تصویر؛ از «چاپ با پنجرهٔ اندروید» استفاده کنید.",
                "IPP_NO_FORMAT",
            )
        }
        if (canPdf) {
            val doc = ippClient.printJob(ip, target.path, "application/pdf", jobName, pdf)
            if (doc?.ok == true) {
                // pages is 0 for PDF because the page count is never read on this path.
                return JSObject().put("success", true).put("format", "pdf").put("pages", 0)
            }
            // 0x040A = document-format not-supported: escalate to images below
            // (only if the printer took JPEG at all). Any other refusal is a failure.
            if (doc != null && doc.status != IppProtocol.STATUS_FORMAT_NOT_SUPPORTED) {
                throw IppFailure(
                    "چاپگر کار چاپ را نپذیرفت (کد ${Integer.toHexString(doc.status)}).",
                    "IPP_REJECTED",
                )
            }
            if (!canJpeg) {
                throw IppFailure(
                    "این چاپگر PDF را نمی‌پذیرد؛ از «چاپ با پنجرهٔ اندروید» استفاده کنید.",
                    "IPP_NO_FORMAT",
                )
            }
        }
        // Rendered JPEG pages are sent one job per page, in order.
        var pages = 0
        // renderPdfToJpegs renders every page into memory before the first job is sent. Jobs are
        // named, for example, "radif-1" and "radif-2".
        for (jpeg in renderPdfToJpegs(pdf)) {
            val doc = ippClient.printJob(
                ip, target.path, "image/jpeg", "$jobName-${pages + 1}", jpeg,
            )
            // Sending stops at the first page that is refused. Pages already accepted stay queued
            // on the printer, and the call reports failure.
            if (doc?.ok != true) {
                val hex = doc?.let { " (کد ${Integer.toHexString(it.status)})" } ?: ""
                throw IppFailure("چاپگر کار چاپ را نپذیرفت$hex.", "IPP_REJECTED")
            }
            pages++
        }
        return JSObject().put("success", true).put("format", "jpeg").put("pages", pages)
    }

    /**
     * Rasterizes PDF pages to JPEG bytes ([JPEG_DPI]) using the platform
     * renderer. More than [MAX_JPEG_PAGES] pages is refused.
     */
    private fun renderPdfToJpegs(pdf: ByteArray): List<ByteArray> {
        // PdfRenderer needs a seekable file descriptor, so the bytes are written to a temp file in
        // the cache directory.
        val file = File.createTempFile("radif-ipp", ".pdf", context.cacheDir)
        try {
            file.writeBytes(pdf)
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                PdfRenderer(fd).use { renderer ->
                    if (renderer.pageCount > MAX_JPEG_PAGES) {
                        throw IppFailure(
                            "تعداد صفحه‌های فاکتور برای ارسال مستقیم زیاد است.",
                            "TOO_LARGE",
                        )
                    }
                    val out = ArrayList<ByteArray>(renderer.pageCount)
                    for (i in 0 until renderer.pageCount) {
                        renderer.openPage(i).use { page ->
                            val scale = JPEG_DPI / 72.0
                            // coerceAtLeast(1) keeps a degenerate zero-size page from making
                            // createBitmap throw.
                            val bitmap = Bitmap.createBitmap(
                                (page.width * scale).toInt().coerceAtLeast(1),
                                (page.height * scale).toInt().coerceAtLeast(1),
                                Bitmap.Config.ARGB_8888,
                            )
                            try {
                                // PDFs may render with transparency: flatten
                                // onto white or the JPEG turns black.
                                bitmap.eraseColor(Color.WHITE)
                                page.render(
                                    bitmap, null, null,
                                    PdfRenderer.Page.RENDER_MODE_FOR_PRINT,
                                )
                                val buffer = ByteArrayOutputStream()
                                // JPEG quality 90. Each page's bytes are kept; the bitmap is not.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, buffer)
                                out += buffer.toByteArray()
                            } finally {
                                // Frees each page's large bitmap before the next one is allocated,
                                // so only one lives at a time.
                                bitmap.recycle()
                            }
                        }
                    }
                    // Returning from inside use still closes the renderer and descriptor, and the
                    // finally block deletes the temp file.
                    return out
                }
            }
        } finally {
            // Runs on success, on the page-limit refusal and on render failure.
            file.delete()
        }
    }

    /** Draws a one-page "A4 connection test" PDF. */
    private fun buildTestPagePdf(): ByteArray {
        val doc = PdfDocument()
        try {
            // A4 at 72 DPI.
            val page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
            val canvas = page.canvas
            val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                textSize = 26f
                isFakeBoldText = true
                textAlign = Paint.Align.CENTER
            }
            val body = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.DKGRAY
                textSize = 15f
                textAlign = Paint.Align.CENTER
            }
            // x = 297.5 is half the 595-point width, and with centered text alignment each line is
            // centered on the page.
            canvas.drawText("Radif", 297.5f, 150f, title)
            canvas.drawText(
                "ردیف — چاپگر A4 با موفقیت وصل شد",
                297.5f, 190f, body,
            )
            canvas.drawText("Radif A4 printer connected successfully", 297.5f, 215f, body)
            // A border inset 36 points (half an inch) on every side: 595 − 36 = 559 and 842 − 36 =
            // 806.
            canvas.drawRect(
                36f, 36f, 559f, 806f,
                Paint().apply {
                    color = Color.BLACK
                    style = Paint.Style.STROKE
                    strokeWidth = 1f
                },
            )
            doc.finishPage(page)

            val out = ByteArrayOutputStream()
            doc.writeTo(out)
            return out.toByteArray()
        } finally {
            // Closing releases the document on every path, including failures while drawing or
            // writing.
            doc.close()
        }
    }

    /** True when the host accepts a connection on the IPP port (631). */
    private fun isOfficePrinter(ip: String): Boolean = isPortOpen(ip, IPP_PORT, IPP_PROBE_MS)

    /** First active Wi‑Fi (or Ethernet) IPv4 as (int form, prefix length). */
    private fun localIpv4(): Pair<Int, Int>? {
        return try {
            // A missing service gives null, which discover reports as NO_LOCAL_NETWORK.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return null
            // Returns the first non-loopback IPv4 address on the first matching network; IPv6-only
            // networks are skipped.
            for (network in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(network) ?: continue
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                ) continue
                val link = cm.getLinkProperties(network) ?: continue
                for (addr in link.linkAddresses) {
                    val ip = addr.address
                    if (ip is Inet4Address && !ip.isLoopbackAddress) {
                        val b = ip.address
                        val int = ((b[0].toInt() and 0xFF) shl 24) or
                            ((b[1].toInt() and 0xFF) shl 16) or
                            ((b[2].toInt() and 0xFF) shl 8) or (b[3].toInt() and 0xFF)
                        // The prefix length feeds the clamp and mask arithmetic in discover.
                        return int to addr.prefixLength
                    }
                }
            }
            null
        } catch (_: Exception) {
            // Any failure while reading network state counts as no local network.
            null
        }
    }

    private fun intToIp(v: Int): String =
        "${(v ushr 24) and 0xFF}.${(v ushr 16) and 0xFF}.${(v ushr 8) and 0xFF}.${v and 0xFF}"

    /** Connects with one retry after a short pause. */
    private fun connectWithRetry(ip: String, port: Int): Socket {
        var lastError: IOException? = null
        // repeat is inline, so the return below leaves connectWithRetry itself on the first
        // successful attempt.
        repeat(2) { attempt ->
            val socket = Socket()
            try {
                bindToLocalNetwork(socket)
                // Disables Nagle so each flushed chunk goes out without being held back for
                // coalescing.
                socket.tcpNoDelay = true
                socket.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
                // Set after connect, so it limits reads on the open socket, not the connect
                // itself.
                socket.soTimeout = SO_TIMEOUT_MS
                return socket
            } catch (e: UnknownHostException) {
                // Do not retry DNS/host resolution failures.
                try { socket.close() } catch (_: Throwable) {}
                // A host that cannot be resolved will not resolve on retry either, so the failure
                // surfaces at once.
                throw e
            } catch (e: IOException) {
                try { socket.close() } catch (_: Throwable) {}
                lastError = e
                if (attempt == 0) {
                    // The pause happens only between attempts, never after the last one.
                    Thread.sleep(CONNECT_RETRY_DELAY_MS)
                }
            }
        }
        // Rethrows the second attempt's error, so the caller's catch blocks classify it as
        // refused, timeout or general I/O.
        throw lastError ?: IOException("connect failed")
    }

    /** Binds the socket to the first Wi‑Fi or Ethernet network, if any. */
    private fun bindToLocalNetwork(socket: Socket) {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (cm != null) {
                // Chooses the first Wi‑Fi or Ethernet network regardless of its addresses, so
                // outgoing traffic avoids mobile data when both are up.
                val target = cm.allNetworks.firstOrNull { network ->
                    val caps = cm.getNetworkCapabilities(network) ?: return@firstOrNull false
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                }
                // Network.bindSocket must be called before connect; every caller here binds first.
                target?.bindSocket(socket)
            }
        } catch (_: Exception) {
            // Non-fatal: fall back to the default route.
        }
    }

    override fun handleOnDestroy() {
        // Interrupts the running job and drops queued ones when the plugin is destroyed.
        executor.shutdownNow()
        super.handleOnDestroy()
    }

    /** A classified IPP failure: user-facing Persian message + stable code. */
    private class IppFailure(message: String, val code: String) : Exception(message)
}
