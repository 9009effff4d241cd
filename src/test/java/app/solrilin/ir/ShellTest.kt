/*
 * Drives MainActivity's WebView client by hand to check several behaviours: the loader overlay,
 * the error screens, reloading on retry and on network return, the slow-load timeout, the
 * navigation policy for outside links and intents, and back handling. The main looper is stepped
 * with idleFor so that timed fades and timers can be tested in milliseconds. shown() turns the
 * visible views outside the WebView into short labels, so each screen is asserted as a list,
 * either a spinner or a title plus the retry button. Network state comes from setOnline and, where
 * needed, from calling the registered ConnectivityManager callbacks directly.
 */
package app.solrilin.ir

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class ShellTest : AppTest() {
    /**
     * Request stub with a user gesture and GET; main picks a main-frame or a sub-frame request.
     */
    private fun req(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Host-lookup failure used for every onReceivedError call here.
     */
    private val err = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    private val MainActivity.web: WebView get() = bridge.webView
    private val MainActivity.client: WebViewClient get() = shadowOf(web).webViewClient

    /** The visible views outside the WebView (the loader overlay's, while it shows). */
    private fun views(a: MainActivity): List<View> {
        // Stops at views that are invisible or fully transparent and never enters the WebView, so
        // a faded-out overlay adds nothing.
        fun walk(v: View): List<View> = if (v.visibility != View.VISIBLE || v.alpha == 0f || v is WebView) emptyList()
            else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        return walk(a.window.decorView)
    }

    /** The spinner, or the screen's title and "[retry]" (its long message left out); empty once hidden. */
    private fun shown(a: MainActivity) = views(a).mapNotNull {
        when (it) {
            is Button -> "[${it.text}]"
            is TextView -> it.text.toString().takeIf { t -> t.isNotEmpty() && '\n' !in t && t.length < 40 }
            is ProgressBar -> "(spinner)"
            else -> null
        }
    }

    /**
     * Fails unless exactly one button is visible.
     */
    private fun button(a: MainActivity) = views(a).filterIsInstance<Button>().single()
    /**
     * A response carrying only a status code, for onReceivedHttpError.
     */
    private fun http(code: Int) = WebResourceResponse("text/html", "utf-8", code, "status", emptyMap(), null)
    /**
     * Advances the main looper's clock by ms and runs whatever became due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Expected texts of the updating title, the offline title and the retry button, as shown()
     * renders them.
     */
    private val updating = "دفتریار در حال به‌روزرسانی است"
    private val offline = "اتصال به اینترنت برقرار نیست"
    private val retry = "[تلاش دوباره]"

    @Test
    fun loaderLoadsHidesAndShowsUpdatingOnMainFrameFailure() {
        setOnline(true)
        val a = launch().get()
        // The spinner shows from launch until a page finishes.
        assertEquals(listOf("(spinner)"), shown(a))
        a.client.onPageFinished(a.web, "http://127.0.0.1:18380/")
        // 349 ms after the finish the overlay still shows, and 300 ms later it is gone.
        idle(349); assertEquals(listOf("(spinner)"), shown(a))
        idle(300); assertEquals(emptyList<String>(), shown(a))

        // sub-frame failures and a main-frame 4xx leave the page alone
        a.client.onReceivedError(a.web, req("https://cdn.example/x.js", main = false), err)
        a.client.onReceivedHttpError(a.web, req("http://127.0.0.1:18380/x"), http(404))
        a.client.onReceivedHttpError(a.web, req("http://127.0.0.1:18380/y.png", main = false), http(502))
        assertEquals(emptyList<String>(), shown(a))

        // A failed main frame while online brings up the updating screen.
        a.client.onReceivedError(a.web, req("http://127.0.0.1:18380/"), err)
        assertEquals(listOf(updating, retry), shown(a))
        // the error page's own finish keeps the screen
        a.client.onPageFinished(a.web, "chrome-error://chromewebdata/")
        idle(1000); assertEquals(listOf(updating, retry), shown(a))

        // retry reloads; a 5xx soon after the next page finishes, before or during the fade, stays shown
        button(a).performClick()
        assertEquals(listOf("(spinner)"), shown(a))
        // Retry reloads the WebView exactly once.
        assertEquals(1, shadowOf(a.web).reloadInvocations)
        // Each round finishes a page, waits 100 or 450 ms, then starts another page whose main
        // frame gets a 503.
        for (wait in listOf(100L, 450L)) {
            a.client.onPageStarted(a.web, "http://127.0.0.1:18380/", null)
            a.client.onPageFinished(a.web, "http://127.0.0.1:18380/")
            idle(wait)
            a.client.onPageStarted(a.web, "http://127.0.0.1:18380/b", null)
            a.client.onReceivedHttpError(a.web, req("http://127.0.0.1:18380/b"), http(503))
            idle(1000); assertEquals(listOf(updating, retry), shown(a))
        }

        // a main-frame failure without a network shows the offline screen
        setOnline(false)
        a.client.onReceivedError(a.web, req("http://127.0.0.1:18380/"), err)
        assertEquals(listOf(offline, retry), shown(a))
    }

    @Test
    fun offlineLaunchRetryAndReturningNetwork() {
        setOnline(false)
        val a = launch().get()
        // Launched offline, the offline screen shows and is still there after 30 s, without
        // turning into the slow-load screen.
        idle(30_000); assertEquals(listOf(offline, retry), shown(a))
        // Retry with no network keeps the offline screen and does not reload.
        button(a).performClick()
        assertEquals(listOf(offline, retry), shown(a))
        assertEquals(0, shadowOf(a.web).reloadInvocations)

        setOnline(true)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Calls every registered network callback as if a network appeared; the activity then
        // reloads once and shows the spinner again.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        idle(0)
        assertEquals(listOf("(spinner)"), shown(a))
        assertEquals(1, shadowOf(a.web).reloadInvocations)

        // once a page has loaded, the network coming back does not reload
        a.client.onPageFinished(a.web, "http://127.0.0.1:18380/")
        idle(1000)
        val reloads = shadowOf(a.web).reloadInvocations
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        idle(0)
        assertEquals(reloads, shadowOf(a.web).reloadInvocations)
        assertEquals(emptyList<String>(), shown(a))
    }

    @Test
    fun slowLoadScreenAfterTwentySeconds() {
        setOnline(true)
        val a = launch().get()
        // Still loading just before 20 s.
        idle(19_800); assertEquals(listOf("(spinner)"), shown(a))
        // At 20 s the slow-connection screen replaces the spinner.
        idle(200); assertEquals(listOf("اتصال کند است", retry), shown(a))
        button(a).performClick()
        assertEquals(listOf("(spinner)"), shown(a))
        // a page finishing in time stops the timer
        a.client.onPageFinished(a.web, "http://127.0.0.1:18380/")
        idle(30_000); assertEquals(emptyList<String>(), shown(a))
    }

    @Test
    fun navigationPolicy() {
        val a = launch().get()
        fun nav(url: String, main: Boolean = true) = a.client.shouldOverrideUrlLoading(a.web, req(url, main))
        val started = { shadowOf(a).nextStartedActivity }
        // false keeps a navigation inside the WebView: the app host whatever its case, the local
        // origin, and data:, blob: and about: URLs.
        assertFalse(nav("https://APP.daftaryar.example/sales"))
        assertFalse(nav("http://127.0.0.1:18380/m/"))
        assertFalse(nav("data:text/html,hi")); assertFalse(nav("blob:https://app.daftaryar.example/1"))
        assertFalse(nav("about:blank"))
        assertNull(started())
        // outside hosts open outside, until a payment gateway is reached
        assertTrue(nav("https://bank.example/3ds")); assertEquals("https://bank.example/3ds", started().dataString)
        // A host that matches a gateway's name only as a suffix, not as a subdomain, still opens
        // outside.
        assertTrue(nav("https://mypay.ir/")); started()
        // A gateway URL stays in the WebView and starts a mode in which outside hosts stay inside
        // too.
        assertFalse(nav("https://www.zarinpal.com/pg/StartPay/1"))
        assertFalse(nav("https://pay.ir/pg/1"))
        assertFalse(nav("https://bank.example/3ds"))
        // In that mode, sub-frame navigations to outside hosts still open outside.
        assertTrue(nav("https://ads.example/frame", main = false)); started()
        // Returning to the app host ends the mode, so the bank host opens outside again.
        assertFalse(nav("https://app.daftaryar.example/paid"))
        assertTrue(nav("https://bank.example/3ds")); started()
        // Each outside navigation above started exactly one activity, and none is left over.
        assertNull(started())

        // tel: becomes an ACTION_VIEW intent carrying the BROWSABLE category.
        assertTrue(nav("tel:+989120000000"))
        started().let {
            assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("tel:+989120000000", it.dataString)
            assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
        }
        // An intent: URL is parsed, but its explicit component and its selector are dropped; only
        // the data URI built from its scheme and its package remain, and BROWSABLE is added.
        assertTrue(nav("intent://scan/#Intent;scheme=zxing;package=com.x.scan;component=com.x.scan/.Evil;" +
            "SEL;component=com.x.scan/.Other;end"))
        started().let {
            assertEquals("zxing://scan/", it.dataString); assertEquals("com.x.scan", it.`package`)
            assertNull(it.component); assertNull(it.selector)
            assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
        }
    }

    @Test
    fun backWalksHistoryThenLeaves() {
        setOnline(true)
        val a = launch().get()
        val web = shadowOf(a.web)
        // With history available, back calls goBack and the activity stays.
        web.setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations); assertFalse(a.isFinishing)
        // with the error screen up, back leaves even with history
        a.client.onReceivedError(a.web, req("http://127.0.0.1:18380/"), err)
        a.onBackPressedDispatcher.onBackPressed()
        // goBack was not called again: with the error screen up, back finishes the activity.
        assertEquals(1, web.goBackInvocations); assertTrue(a.isFinishing)

        val b = launch().get()
        // With no history, back finishes the activity straight away.
        shadowOf(b.web).setCanGoBack(false)
        b.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, shadowOf(b.web).goBackInvocations); assertTrue(b.isFinishing)
    }
}
