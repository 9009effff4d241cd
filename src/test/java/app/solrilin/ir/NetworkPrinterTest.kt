/*
 * Drives the NetworkPrinter plugin through MainActivity against real network peers: a raw TCP
 * listener on loopback, and two ippeveprinter processes that startPrinters runs once per class
 * inside Linux network namespaces joined to the host by veth /30 links. Robolectric shadows of
 * PdfRenderer and PdfDocument make every page 595×842 points, and they produce written PDFs with
 * pdf(), whose bytes they keep in written. Each test builds options with opts and unwraps the
 * reply with ok or code. Where a job reached a printer, the test reads the file kept in that
 * printer's spool directory with held. cleanUp then stops the processes and removes the namespaces
 * and files.
 */
package app.solrilin.ir

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.ParcelFileDescriptor
import android.util.Base64
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import javax.imageio.ImageIO

/**
 * Stand-ins: ippeveprinter on port 631 in two namespaces the run makes (PDF+JPEG at .6, JPEG only at .2 on the
 * Wi-Fi /30), a raw TCP listener on 127.0.0.1, [PdfEngine] for the pdfium Robolectric lacks (page count, A4 pages)
 * and [PdfWriter] for its PDF writer (blank pages of the drawn pages' sizes).
 */
@Config(shadows = [NetworkPrinterTest.PdfEngine::class, NetworkPrinterTest.PdfEnginePage::class, NetworkPrinterTest.PdfWriter::class])
class NetworkPrinterTest : AppTest() {
    /**
     * Values go through JSONObject.put, so an Int, String or Boolean keeps its JSON type in the
     * options.
     */
    private fun opts(vararg kv: Pair<String, Any>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }
    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
    /**
     * Fails with the whole reply as the message unless success is true, then returns the data
     * object; a reply without data throws.
     */
    private fun ok(answer: JSONObject): JSONObject = answer.also { assertTrue(it.toString(), it.getBoolean("success")) }.getJSONObject("data")
    /**
     * getJSONObject throws when the reply carries no error object, so calling this on a successful
     * reply fails the test.
     */
    private fun code(answer: JSONObject) = answer.getJSONObject("error").optString("code")
    /**
     * Matches by substring because kept job files have more in their names than the job name, as
     * the -inv-2002-1.jpg suffix check below shows.
     */
    private fun held(spool: File, job: String) = spool.listFiles()!!.filter { it.name.contains(job) }

    @Test
    fun printStreamsTheBytesToTheRawPrinter() {
        // Each byte is i*7 truncated to a byte, so a reordered or dropped chunk changes the array;
        // at chunkSize 1024 the 5000 bytes are four full chunks plus one of 904.
        val payload = ByteArray(5000) { (it * 7).toByte() }
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { listener ->
            var received = ByteArray(0)
            // readBytes returns only when the peer closes the connection, so received is complete
            // only after the plugin closes its socket. join waits at most 5 s and also makes the
            // reader's write to received visible here.
            val reader = Thread { listener.accept().use { received = it.getInputStream().readBytes() } }.apply { start() }
            val data = ok(call(launch().get(), "NetworkPrinter", "print", opts("ip" to "127.0.0.1",
                "port" to listener.localPort, "dataBase64" to b64(payload), "chunkSize" to 1024, "chunkDelayMs" to 0)))
            reader.join(5000)
            assertEquals(5000, data.getInt("bytesWritten"))
            assertArrayEquals(payload, received)
        }
    }

    @Test
    fun checkReportsReachabilityLatencyAndIpp() {
        val activity = launch().get()
        val data = ok(call(activity, "NetworkPrinter", "check", opts("ip" to PDF_HOST, "port" to 631)))
        // officePrinter is true because an IPP service answers on 631 at PDF_HOST. The loopback
        // listener below accepts TCP but speaks no IPP, so the check succeeds there and reports
        // false.
        assertTrue(data.getBoolean("reachable") && data.getBoolean("officePrinter") && data.getLong("latencyMs") >= 0)
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use {
            assertEquals(false, ok(call(activity, "NetworkPrinter", "check",
                opts("ip" to "127.0.0.1", "port" to it.localPort))).getBoolean("officePrinter"))
        }
    }

    @Test
    fun discoverFindsTheNamespaceHostOnTheWifiSubnet() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val network = ShadowNetwork.newInstance(77)
        shadowOf(cm).clearAllNetworks()
        // Replaces all shadowed networks with one connected Wi-Fi network, so discovery has
        // exactly one subnet to scan.
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        shadowOf(cm).setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress("10.254.254.1/30")) })
        val data = ok(call(launch().get(), "NetworkPrinter", "discover", opts("port" to 9100)))
        assertEquals("10.254.254.0/30", data.getString("subnet"))
        val host = data.getJSONArray("printers").also { assertEquals(1, it.length()) }.getJSONObject(0)
        // The name is the service name ippeveprinter was started with (Radif plus its model), and
        // the port is reported as the requested 9100.
        assertEquals(listOf(JPEG_HOST, 9100, true, "Radif JPEG only"),
            listOf(host.getString("ip"), host.getInt("port"), host.getBoolean("officePrinter"), host.getString("name")))
    }

    @Test
    fun ippInfoReadsNameFormatsAndPath() {
        val pdf = ok(call(launch().get(), "NetworkPrinter", "ippInfo", opts("ip" to PDF_HOST)))
        // canPdf and canJpeg follow the -f format list the radif-pdf printer was started with.
        assertEquals(listOf(true, "Radif PDF A4", true, true, "/ipp/print"), listOf(pdf.getBoolean("reachable"),
            pdf.getString("name"), pdf.getBoolean("canPdf"), pdf.getBoolean("canJpeg"), pdf.getString("path")))
    }

    @Test
    fun ippPrintSendsThePdfAsIs() {
        val data = ok(call(launch().get(), "NetworkPrinter", "ippPrint",
            opts("ip" to PDF_HOST, "dataBase64" to b64(TWO_PAGES), "jobName" to "inv-1001")))
        assertEquals("pdf", data.getString("format"))
        // The kept job must equal the submitted PDF byte for byte, which means it was sent without
        // conversion.
        assertArrayEquals(TWO_PAGES, held(pdfSpool, "inv-1001").single().readBytes())
    }

    @Test
    fun ippPrintFallsBackToJpegPagesWhenThePrinterTakesNoPdf() {
        val data = ok(call(launch().get(), "NetworkPrinter", "ippPrint",
            opts("ip" to JPEG_HOST, "dataBase64" to b64(pdfOf(1)), "jobName" to "inv-2002")))
        // JPEG_HOST accepts only image/jpeg, so the PDF is rendered page by page and sent as JPEG.
        // With one page, pages is 1.
        assertEquals(listOf("jpeg", 1), listOf(data.getString("format"), data.getInt("pages")))
        val job = held(jpegSpool, "inv-2002").single()
        // The kept file name ends with the job name followed by the 1-based page number.
        assertTrue(job.name, job.name.endsWith("-inv-2002-1.jpg"))
        // 1652×2338 pixels fits a 595×842-point page at 200 dpi with the fractions dropped:
        // 595·200/72 ≈ 1652.8 and 842·200/72 ≈ 2338.9.
        assertEquals(listOf(1652, 2338), ImageIO.read(job).let { listOf(it.width, it.height) })
    }

    @Test
    fun ippPrintTestPageSendsTheDrawnA4Page() {
        val data = ok(call(launch().get(), "NetworkPrinter", "ippPrintTestPage", opts("ip" to PDF_HOST)))
        assertEquals("pdf", data.getString("format"))
        val job = held(pdfSpool, "radif-test").single().readBytes()
        // written holds the bytes the PdfWriter shadow last produced, so the printer got exactly
        // the document the plugin drew.
        assertArrayEquals(written, job)
        // A single /Count and a single /MediaBox mean the drawn document is one page, 595×842
        // points (A4).
        assertEquals(listOf("/Count 1>>", "/MediaBox[0 0 595 842]"),
            Regex("/Count \\d+>>|/MediaBox\\[[\\d ]+]").findAll(String(job)).map { it.value }.toList())
    }

    @Test
    fun badInputAndMissingPrintersAreRejectedWithTheirCodes() {
        val activity = launch().get()
        // Returns only the error code of a call built from pairs.
        fun rejected(method: String, vararg kv: Pair<String, Any>) = code(call(activity, "NetworkPrinter", method, opts(*kv)))
        val raw = arrayOf<Pair<String, Any>>("ip" to "127.0.0.1", "port" to 9100)
        // In order, the calls have no ip, port 0, no dataBase64, and a one-character string that
        // cannot be Base64. The last sends "@@@@", which passes the Base64 step yet decodes to no
        // bytes.
        assertEquals(listOf("INVALID_IP", "INVALID_PORT", "INVALID_DATA", "INVALID_BASE64", "EMPTY_PAYLOAD"), listOf(
            rejected("print", "port" to 9100, "dataBase64" to "AA=="), rejected("print", "ip" to "127.0.0.1", "port" to 0),
            rejected("print", *raw), rejected("print", *raw, "dataBase64" to "A"), rejected("print", *raw, "dataBase64" to "@@@@")))
        // check has no default port, and discover rejects any port above 65535. ippPrint without
        // data reports EMPTY rather than INVALID_DATA.
        assertEquals(listOf("INVALID_PORT", "INVALID_PORT", "EMPTY", "INVALID_BASE64"), listOf(
            rejected("check", "ip" to "127.0.0.1"), rejected("discover", "port" to 70000),
            rejected("ippPrint", "ip" to PDF_HOST), rejected("ippPrint", "ip" to PDF_HOST, "dataBase64" to "A")))
        // Binding port 0 and closing at once leaves a free port number, so a connection to it is
        // refused instead of timing out.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertEquals(listOf("CONNECT_REFUSED", "CONNECT_REFUSED", "IPP_UNAVAILABLE", "INVALID_IP"), listOf(
            rejected("print", "ip" to "127.0.0.1", "port" to closed, "dataBase64" to "AA=="),
            rejected("check", "ip" to "127.0.0.1", "port" to closed),
            rejected("ippPrint", "ip" to "127.0.0.1", "dataBase64" to b64(TWO_PAGES)),
            rejected("ippPrintTestPage")))
        // Unlike ippPrint, ippInfo on a host with no IPP service still succeeds and only reports
        // that it is unreachable.
        assertEquals(false, ok(call(activity, "NetworkPrinter", "ippInfo", opts("ip" to "127.0.0.1"))).getBoolean("reachable"))
    }

    /**
     * Shadows PdfRenderer. The page count comes from the /Count in the given file, and pages are
     * built through the real Page constructor so that PdfEnginePage takes over.
     */
    @Implements(PdfRenderer::class)
    class PdfEngine {
        @RealObject lateinit var renderer: PdfRenderer
        private var pages = 0

        @Implementation
        fun __constructor__(input: ParcelFileDescriptor) {
            // Reads the whole descriptor as text, and the first /Count match wins, which in pdf()
            // output is the page tree's count. Input with no /Count throws at !!.
            pages = Regex("/Count (\\d+)").find(String(FileInputStream(input.fileDescriptor).readBytes()))!!.groupValues[1].toInt()
        }
        @Implementation fun getPageCount() = pages
        @Implementation fun close() {}
        @Implementation
        fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, renderer), ClassParameter.from(Int::class.java, index))
    }

    /**
     * Every page reports 595×842 points, and render leaves the bitmap as it was passed in.
     */
    @Implements(PdfRenderer.Page::class)
    class PdfEnginePage {
        @Implementation fun __constructor__(renderer: PdfRenderer, index: Int) {}
        @Implementation fun getWidth() = 595
        @Implementation fun getHeight() = 842
        @Implementation fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {}
        @Implementation fun close() {}
    }

    /** Stands in for the host's PDF writer (Skia): the page's canvas draws on a bitmap; the PDF has blank pages. */
    @Implements(PdfDocument::class)
    class PdfWriter {
        /**
         * Holds the page sizes in the order pages were finished, one list per PdfDocument
         * instance.
         */
        private val sizes = mutableListOf<Pair<Int, Int>>()

        @Implementation
        fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page = ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info))
        @Implementation fun finishPage(page: PdfDocument.Page) { sizes += page.info.pageWidth to page.info.pageHeight }
        /**
         * Writes one blank page per finished size and keeps the bytes in written, where the test
         * compares them with the spooled job.
         */
        @Implementation fun writeTo(out: OutputStream) = out.write(pdf(sizes).also { written = it })
        @Implementation fun close() {}
    }

    companion object {
        const val JPEG_HOST = "10.254.254.2"
        const val PDF_HOST = "10.254.254.6"
        /**
         * Volatile, so the test thread sees a value that writeTo set on another thread.
         */
        @Volatile var written = ByteArray(0)

        /** A plain PDF of blank pages of these sizes in points, with its cross-reference table. */
        fun pdf(sizes: List<Pair<Int, Int>>): ByteArray {
            // Object 1 is the catalog, object 2 the page tree, and pages start at 3. For example,
            // two pages give Kids[3 0 R 4 0 R]/Count 2.
            val objects = listOf("<</Type/Catalog/Pages 2 0 R>>",
                "<</Type/Pages/Kids[" + sizes.indices.joinToString(" ") { "${it + 3} 0 R" } + "]/Count ${sizes.size}>>") +
                sizes.map { (w, h) -> "<</Type/Page/Parent 2 0 R/Resources<<>>/MediaBox[0 0 $w $h]>>" }
            val text = StringBuilder("%PDF-1.4\n")
            // Each offset is taken before its object is appended. text.length counts chars, which
            // equals bytes because all of the text is ASCII.
            val offsets = objects.mapIndexed { i, body -> text.length.also { text.append("${i + 1} 0 obj$body\nendobj\n") } }
            val xref = text.length
            // The table has objects.size + 1 entries because entry 0 is the free-list head. Each
            // entry line is exactly 20 bytes: 10 digits, space, 5 digits, space, flag, space,
            // newline.
            text.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
            offsets.forEach { text.append("%010d 00000 n \n".format(it)) }
            return text.append("trailer<</Size ${objects.size + 1}/Root 1 0 R>>\nstartxref\n$xref\n%%EOF\n").toString().toByteArray()
        }
        fun pdfOf(pages: Int) = pdf(List(pages) { 595 to 842 })
        val TWO_PAGES = pdfOf(2)
        /**
         * A single temp directory for the class holds both spools, the bus socket and the process
         * logs.
         */
        private val dir: File = Files.createTempDirectory("radif-ipp").toFile()
        val pdfSpool = File(dir, "pdf").apply { mkdirs() }
        val jpegSpool = File(dir, "jpeg").apply { mkdirs() }
        private val processes = mutableListOf<Process>()
        private val namespaces = mapOf("radif-jpeg" to 1, "radif-pdf" to 5)

        /**
         * Merges stderr into stdout and drains the output before waiting, so a chatty command
         * cannot stall on a full pipe. Returns the exit code.
         */
        private fun run(vararg cmd: String) =
            ProcessBuilder(*cmd).redirectErrorStream(true).start().let { it.inputStream.readBytes(); it.waitFor() }

        /**
         * Makes up to 100 tries, each a 200 ms connect followed by a 50 ms pause when it fails,
         * about 25 s in all. any stops at the first success, and check fails setup with the host
         * and port otherwise.
         */
        private fun await(host: String, port: Int) = (1..100).any {
            runCatching { Socket().use { s -> s.connect(InetSocketAddress(host, port), 200) } }.isSuccess ||
                run { Thread.sleep(50); false }
        }.also { check(it) { "nothing listens on $host:$port" } }

        /** The printers on their own namespaces; a private D-Bus so ippeveprinter starts and advertises nothing. */
        @JvmStatic @BeforeClass
        fun startPrinters() {
            // Removes namespaces left over from an earlier run; exit codes are ignored, so a
            // namespace that does not exist is not an error.
            namespaces.keys.forEach { run("ip", "netns", "del", it) }
            val bus = File(dir, "bus")
            processes += ProcessBuilder("dbus-daemon", "--session", "--nofork", "--address=unix:path=$bus")
                .redirectOutput(File(dir, "dbus.log")).redirectErrorStream(true).start()
            (1..100).firstOrNull { bus.exists() || run { Thread.sleep(20); false } }
            for ((ns, base) in namespaces) {
                // Linux caps interface names at 15 characters, and "veth-radif-jpeg" is exactly
                // 15.
                val veth = "veth-$ns".take(15)
                for (cmd in listOf("ip netns add $ns", "ip link add $veth type veth peer name eth0 netns $ns",
                    "ip addr add 10.254.254.$base/30 dev $veth", "ip link set $veth up",
                    "ip -n $ns addr add 10.254.254.${base + 1}/30 dev eth0", "ip -n $ns link set eth0 up")) {
                    // Commands are split on single spaces, so no argument may contain one. Any
                    // nonzero exit aborts setup, with the command as the message.
                    check(run(*cmd.split(' ').toTypedArray()) == 0) { cmd }
                }
                // Base 1 is the JPEG-only printer; any other base is the PDF-and-JPEG one.
                val (spool, formats, model) = if (base == 1) Triple(jpegSpool, "image/jpeg", "JPEG only")
                    else Triple(pdfSpool, "application/pdf,image/jpeg", "PDF A4")
                // Runs inside the namespace on port 631. -k keeps job files in the spool for held,
                // -r off turns off service registration, and the last argument is the name that
                // ippInfo and discover report.
                processes += ProcessBuilder("ip", "netns", "exec", ns, "ippeveprinter", "-p", "631", "-k", "-c", "/bin/true", "-D", "file:///dev/null",
                    "-r", "off", "-d", spool.path, "-f", formats, "-M", "Radif", "-m", model, "Radif $model")
                    .apply { environment()["DBUS_SYSTEM_BUS_ADDRESS"] = "unix:path=$bus" }
                    .redirectOutput(File(dir, "$ns.log")).redirectErrorStream(true).start()
                // Each printer must accept connections before the next namespace is built and
                // before any test runs.
                await("10.254.254.${base + 1}", 631)
            }
        }

        @JvmStatic @AfterClass
        fun cleanUp() {
            // Stops processes newest first, so the printers go before the bus, and waits for every
            // exit before the namespaces and files are removed.
            processes.reversed().onEach { it.destroy() }.forEach { it.waitFor() }
            processes.clear()
            // Deleting a namespace also removes the veth pair whose end lives in it.
            namespaces.keys.forEach { run("ip", "netns", "del", it) }
            dir.deleteRecursively()
        }
    }
}
