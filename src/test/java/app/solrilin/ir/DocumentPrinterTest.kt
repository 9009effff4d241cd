/*
 * Calls DocumentPrinter from the page while the PrintService shadow stands in for
 * PrintManager.print and records each job's name, adapter and attributes in the static `jobs`,
 * which is cleared before every test. Tests then drive the recorded adapter's onLayout and onWrite
 * as the print framework would, and check how millimetre sizes map to media sizes.
 */
package app.solrilin.ir

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintAttributes.MediaSize
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Robolectric ships no PrintManager shadow; [PrintService] takes the job as the system print service would. */
@Config(shadows = [DocumentPrinterTest.PrintService::class])
class DocumentPrinterTest : AppTest() {
    private val pdf = "%PDF-1.4\n%test\n%%EOF\n".toByteArray()

    @Before
    fun noJobs() = jobs.clear()

    /**
     * Idles the main looper afterwards, so work the plugin posted there has run before `jobs` is
     * read.
     */
    private fun printPdf(activity: MainActivity, widthMm: Double, heightMm: Double): JSONObject =
        call(activity, "DocumentPrinter", "printPdf", JSONObject().put("dataBase64", Base64.encodeToString(pdf, 0))
            .put("jobName", "inv-7").put("widthMm", widthMm).put("heightMm", heightMm).put("pageCount", 2)).also { idleMain() }

    @Test
    fun printPdfHandsTheDocumentToThePrintService() {
        assertEquals(true, printPdf(launch().get(), 148.0, 210.0).getJSONObject("data").getBoolean("started"))
        val (name, adapter, attributes) = jobs.single()
        assertEquals("inv-7", name)
        assertEquals(MediaSize.ISO_A5, attributes.mediaSize)
        var info: PrintDocumentInfo? = null
        adapter.onLayout(null, attributes, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(i: PrintDocumentInfo, changed: Boolean) { info = i }
        }, null)
        // The layout result carries the jobName and the pageCount of 2 passed in the call.
        assertEquals(listOf("inv-7", 2), listOf(info!!.name, info!!.pageCount))
        val out = File.createTempFile("print", ".pdf")
        val done = CountDownLatch(1)
        ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY).use { fd ->
            adapter.onWrite(arrayOf(PageRange.ALL_PAGES), fd, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFinished(pages: Array<out PageRange>) { done.countDown() }
            })
            // Waits up to 5 s for onWriteFinished before the file is compared byte for byte.
            done.await(5, TimeUnit.SECONDS)
        }
        assertArrayEquals(pdf, out.readBytes())
    }

    @Test
    fun mediaSizeMatchesStandardsRotatesLandscapeElseIsCustom() {
        val activity = launch().get()
        // The first three sizes are wider than tall and map to landscape standards; 420.5 still
        // counts as A3. The last size, 80 × 200, matches no standard.
        listOf(297.0 to 210.0, 420.5 to 297.0, 105.0 to 148.0, 80.0 to 200.0).forEach { (w, h) -> printPdf(activity, w, h) }
        val sizes = jobs.map { it.third.mediaSize!! }
        assertEquals(listOf(MediaSize.ISO_A4.asLandscape(), MediaSize.ISO_A3.asLandscape(), MediaSize.ISO_A6), sizes.take(3))
        // Millimetres become thousandths of an inch and are cut down, not rounded: 80 / 25.4 ×
        // 1000 = 3149.6 gives 3149, and 200 mm gives 7874.
        assertEquals(listOf("radif_custom", 3149, 7874), sizes[3].let { listOf(it.id, it.widthMils, it.heightMils) })
    }

    @Test
    fun openPrintSettingsOpensTheSettingsScreen() {
        val activity = launch().get()
        assertEquals(true, call(activity, "DocumentPrinter", "openPrintSettings").getBoolean("success"))
        assertEquals("android.settings.ACTION_PRINT_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }

    @Implements(PrintManager::class)
    class PrintService {
        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
            jobs += Triple(name, adapter, attributes!!)
            return null
        }
    }

    companion object {
        /**
         * Static because Robolectric, not the test, creates the shadow instance.
         */
        val jobs = mutableListOf<Triple<String, PrintDocumentAdapter, PrintAttributes>>()
    }
}
