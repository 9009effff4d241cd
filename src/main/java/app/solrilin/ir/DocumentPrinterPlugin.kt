/*
 * Takes a base64-encoded PDF from a Capacitor call, checks it, and starts an Android print job for
 * it through PrintManager. printPdf validates the input on the calling thread, then switches to
 * the UI thread to build print attributes with resolveMediaSize and hand a PdfAdapter to the print
 * service. The call resolves once print() returns, not when printing finishes. PdfAdapter reports
 * the page count during layout and writes the unchanged bytes on a new thread. openPrintSettings
 * separately launches the system print settings screen.
 */
package app.solrilin.ir

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Hands a finished PDF to the operating system's print service (the
 * PrintManager print dialog).
 */
@CapacitorPlugin(name = "DocumentPrinter")
class DocumentPrinterPlugin : Plugin() {

    /** Opens the OS print dialog for a caller-provided PDF. */
    @PluginMethod
    fun printPdf(call: PluginCall) {
        // A missing dataBase64 becomes empty and is rejected below with EMPTY, the same code used
        // when decoding yields no bytes.
        val dataBase64 = call.getString("dataBase64") ?: ""
        val jobName = call.getString("jobName").orEmpty().ifBlank { "فاکتور ردیف" }
        // The width and height defaults are A4 portrait in millimetres, so a call without sizes
        // resolves to ISO_A4.
        val widthMm = call.getDouble("widthMm") ?: 210.0
        val heightMm = call.getDouble("heightMm") ?: 297.0
        // A value of -1 means unknown; PdfAdapter treats any value of zero or below as
        // PAGE_COUNT_UNKNOWN.
        val pageCount = call.getInt("pageCount") ?: -1

        if (dataBase64.isEmpty()) {
            call.reject("فایل چاپ خالی است.", "EMPTY")
            return
        }
        val bytes = try {
            Base64.decode(dataBase64, Base64.DEFAULT)
        } catch (error: IllegalArgumentException) {
            call.reject("قالب فایل چاپ نامعتبر است.", "INVALID_BASE64")
            return
        }
        if (bytes.isEmpty()) {
            call.reject("فایل چاپ خالی است.", "EMPTY")
            return
        }
        // The cap applies to the decoded bytes, 40 × 1024 × 1024 = 41,943,040, so the base64 text
        // is fully decoded before the size is checked.
        if (bytes.size > MAX_BYTES) {
            call.reject("حجم فایل چاپ زیاد است.", "TOO_LARGE")
            return
        }

        val activity = activity
        if (activity == null) {
            call.reject("چاپ در دسترس نیست.", "NO_ACTIVITY")
            return
        }
        // The print dialog is started from the Activity on its UI thread, and any exception there
        // is turned into a PRINT_START_FAILED rejection.
        activity.runOnUiThread {
            try {
                val printManager = activity.getSystemService(Context.PRINT_SERVICE) as? PrintManager
                if (printManager == null) {
                    call.reject("سرویس چاپ اندروید در این دستگاه نیست.", "PRINT_UNSUPPORTED")
                    return@runOnUiThread
                }
                val attributes = PrintAttributes.Builder()
                    .setMediaSize(resolveMediaSize(widthMm, heightMm))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                    .build()
                // The same attributes fix the initial media size, no margins and monochrome; the
                // dialog may still change them before onLayout runs.
                printManager.print(jobName, PdfAdapter(bytes, jobName, pageCount), attributes)
                call.resolve(JSObject().put("started", true))
            } catch (error: Exception) {
                call.reject(error.message ?: "شروع چاپ ممکن نشد.", "PRINT_START_FAILED")
            }
        }
    }

    /**
     * Opens the system-wide "print settings" screen; rejects when this
     * device doesn't expose it.
     */
    @PluginMethod
    fun openPrintSettings(call: PluginCall) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is required because the plugin context may not be an
            // Activity.
            val intent = Intent("android.settings.ACTION_PRINT_SETTINGS")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            call.resolve()
        } catch (error: Exception) {
            // This also catches ActivityNotFoundException when no screen handles the action.
            call.reject("تنظیمات چاپ در این دستگاه باز نشد.", "SETTINGS_UNAVAILABLE")
        }
    }

    /**
     * Maps the page's mm size onto a standard media size (A4/A5/A3/A6
     * within tolerance, otherwise a custom one). Landscape pages rotate
     * the portrait size.
     */
    private fun resolveMediaSize(widthMm: Double, heightMm: Double): PrintAttributes.MediaSize {
        // For 297 × 210 mm, landscape is true, short is 210 and long is 297. This matches ISO_A4
        // (8270 mils ≈ 210.06 mm, 11690 mils ≈ 296.93 mm), which is then rotated.
        val landscape = widthMm > heightMm
        val short = min(widthMm, heightMm)
        val long = max(widthMm, heightMm)
        // The first size within 2 mm on both sides wins, in list order. An 80 × 200 mm page
        // matches none, so it becomes a custom size of 3149 × 7874 mils.
        val matched = listOf(
            PrintAttributes.MediaSize.ISO_A4, // 210 × 297 mm
            PrintAttributes.MediaSize.ISO_A5, // 148 × 210
            PrintAttributes.MediaSize.ISO_A3, // 297 × 420
            PrintAttributes.MediaSize.ISO_A6, // 105 × 148
        ).firstOrNull { standard ->
            abs(standard.widthMils / MILS_PER_MM - short) <= SIZE_TOLERANCE_MM &&
                abs(standard.heightMils / MILS_PER_MM - long) <= SIZE_TOLERANCE_MM
        } ?: PrintAttributes.MediaSize(
            "radif_custom",
            "Custom",
            (short * MILS_PER_MM).toInt().coerceAtLeast(1),
            (long * MILS_PER_MM).toInt().coerceAtLeast(1),
        )
        // asLandscape swaps the portrait width and height, so the custom name and id are kept
        // while the orientation follows the page.
        return if (landscape) matched.asLandscape() else matched
    }

    /**
     * Writes the already-generated PDF bytes unchanged into the system
     * print pipeline.
     */
    private class PdfAdapter(
        private val bytes: ByteArray,
        private val name: String,
        private val pageCount: Int,
    ) : PrintDocumentAdapter() {

        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes?,
            cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback,
            extras: Bundle?,
        ) {
            if (cancellationSignal?.isCanceled == true) {
                callback.onLayoutCancelled()
                return
            }
            val info = PrintDocumentInfo.Builder(name)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(if (pageCount > 0) pageCount else PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                .build()
            // The layout is reported as changed only when the attributes differ, which lets the
            // framework reuse earlier output for an unchanged re-layout.
            callback.onLayoutFinished(info, oldAttributes != newAttributes)
        }

        override fun onWrite(
            pages: Array<out PageRange>?,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback,
        ) {
            // Writing happens off the thread that calls onWrite, and cancellation is checked only
            // once, before writing starts.
            Thread {
                if (cancellationSignal?.isCanceled == true) {
                    callback.onWriteCancelled()
                    return@Thread
                }
                try {
                    FileOutputStream(destination.fileDescriptor).use { output ->
                        output.write(bytes)
                        output.flush()
                    }
                    // Any requested page ranges are ignored; the whole PDF is always written and
                    // reported as ALL_PAGES.
                    callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (error: Exception) {
                    callback.onWriteFailed(error.message)
                }
            }.start()
        }
    }

    companion object {
        private const val MAX_BYTES = 40 * 1024 * 1024
        // PrintAttributes.MediaSize stores mils (1/1000 inch).
        private const val MILS_PER_MM = 1000.0 / 25.4
        // Slack allowed when matching a standard media size.
        private const val SIZE_TOLERANCE_MM = 2.0
    }
}
