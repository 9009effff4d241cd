/*
 * Exercises the offline shell in two ways: through bridge calls and events, and by driving the
 * WebView client by hand. It covers configuring the shell, warming its cache from a local server,
 * serving cached pages and the offline page during an outage, cancelling a queued warm, building
 * cache keys, and the probe-counting state machine. OfflineShell is one process-wide object, so
 * resetShell turns it off and clears its listeners and initialized flag by reflection before every
 * test. Outage tests stop the server started on the base origin and set server to null after
 * stopping it.
 */
package app.solrilin.ir

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import app.solrilin.ir.OfflineState.Probe
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class OfflineShellTest : AppTest() {
    /**
     * Origin the tests treat as the app's server; startServer listens here, request() builds every
     * URL on it, and probe("$base/up") reaches it.
     */
    private val base = "http://127.0.0.1:18380"

    /** OfflineShell is one object per process; each test starts it again for its own app. */
    @Before
    fun resetShell() {
        // Turns the shell off through its own setter, and only when it is on, before its private
        // fields are reset below.
        if (OfflineShell.isEnabled()) OfflineShell.setEnabled(false)
        // Clearing the listeners list keeps an earlier test's activity from receiving this test's
        // events, and setting initialized back to false lets the shell initialize again on the
        // next launch.
        OfflineShell::class.java.getDeclaredField("listeners").apply { isAccessible = true }
            .get(null).let { (it as MutableList<*>).clear() }
        OfflineShell::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        // Every test starts with the network reported as available.
        setOnline(true)
    }

    /**
     * Launches the activity and enables the shell through the bridge, failing at once if configure
     * does not report success.
     */
    private fun enabled(): MainActivity = launch().get().also {
        assertTrue(call(it, "OfflineShell", "configure", JSONObject().put("enabled", true)).getBoolean("success"))
    }

    /**
     * State as the bridge returns it under data, with keys such as enabled, offline, serverDown,
     * cacheDocs, cacheAssets and lastWarmAt.
     */
    private fun state(a: MainActivity) = call(a, "OfflineShell", "getState").getJSONObject("data")

    /**
     * Warms the given paths and returns the summary, which holds docs, assets, failed,
     * skippedRedirect and cancelled.
     */
    private fun warm(a: MainActivity, vararg paths: String) =
        call(a, "OfflineShell", "warm", JSONObject().put("paths", JSONArray(paths))).getJSONObject("data")

    /**
     * Minimal GET request on base with no headers; mainFrame decides whether a cache miss may fall
     * back to the offline page.
     */
    private fun request(path: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(base + path)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }

    /**
     * Reads a fixture from the directory named by the stubs.webapp system property, so served
     * bytes can be compared with the source file.
     */
    private fun file(path: String) = File(System.getProperty("stubs.webapp"), path).readText()

    @Test
    fun configureKeepsTheApiOriginAndSendsStateChanged() {
        val a = launch().get()
        val listener = listen(a, "OfflineShell", "stateChanged")
        // The apiBase carries a path and a trailing slash, yet only its scheme, host and port are
        // stored as api_origin.
        val answer = call(a, "OfflineShell", "configure",
            JSONObject().put("apiBase", "http://127.0.0.1:18380/api/v1/").put("enabled", true)).getJSONObject("data")
        assertTrue(answer.getBoolean("enabled")); assertFalse(answer.getBoolean("offline"))
        assertEquals(0, answer.getInt("cacheDocs"))
        assertEquals("http://127.0.0.1:18380",
            app.getSharedPreferences("radif_offline_shell", 0).getString("api_origin", null))
        // Each configure sends stateChanged, and its last event carries the newest enabled value.
        assertTrue(events(listener).last().getBoolean("enabled"))
        call(a, "OfflineShell", "configure", JSONObject().put("enabled", false))
        assertFalse(events(listener).last().getBoolean("enabled"))
        assertFalse(state(a).getBoolean("enabled"))
    }

    @Test
    fun warmCachesDocumentsAssetsRuntimeChunksAndTheOfflinePageButNoRedirect() {
        startServer()
        val a = enabled()
        val progress = listen(a, "OfflineShell", "warmProgress")
        // /m/old is a redirect on the stub server: it is listed under skippedRedirect and counts
        // as neither a document nor a failure.
        val summary = warm(a, "/m/dashboard", "/m/old")
        // dashboard + offline page; css, icon, 3 chunks, and the report chunk and css the runtime names
        assertEquals(2, summary.getInt("docs")); assertEquals(7, summary.getInt("assets"))
        assertEquals("[]", summary.getJSONArray("failed").toString())
        summary.getJSONArray("skippedRedirect").let { assertEquals(1, it.length()); assertEquals("/m/old", it.getString(0)) }
        assertFalse(summary.getBoolean("cancelled"))
        // Progress comes as one event per step, with a fixed total of four for this warm.
        assertEquals(listOf("1/4", "2/4", "3/4", "4/4"), events(progress).map { "${it.get("done")}/${it.get("total")}" })
        val s = state(a)
        assertEquals(2, s.getInt("cacheDocs")); assertEquals(7, s.getInt("cacheAssets"))
        assertTrue(s.getLong("lastWarmAt") > 0)
        // wipe answers with the emptied state: both counts drop to zero and lastWarmAt returns to
        // 0.
        val wiped = call(a, "OfflineShell", "wipe").getJSONObject("data")
        assertEquals(0, wiped.getInt("cacheDocs")); assertEquals(0, wiped.getInt("cacheAssets"))
        assertEquals(0L, wiped.getLong("lastWarmAt"))
    }

    @Test
    fun whileTheServerIsDownTheClientServesTheCacheAndTheOfflinePage() {
        val shop = startServer()
        val a = enabled()
        warm(a, "/m/dashboard")
        val view = a.bridge.webView
        val client = shadowOf(view).webViewClient
        // A finished page is refreshed into the cache in the background.
        client.onPageFinished(view, "$base/m/sales")
        var docs = 0
        for (i in 0 until 200) { docs = state(a).getInt("cacheDocs"); if (docs == 3) break; Thread.sleep(20) }
        assertEquals(3, docs)
        // While the server is up, the shell returns null even for a cached main-frame page, so
        // WebView fetches it from the network.
        assertNull(OfflineShell.intercept(request("/m/sales", true)))   // server up: the network answers

        shop.stop(); server = null
        // A connection error on a main frame marks the server down, and once the main looper runs,
        // the client loads the failed URL again, which is now answered from the cache.
        client.onReceivedError(view, request("/m/dashboard", true), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription(): CharSequence = "refused"
        })
        idleMain()
        assertEquals("$base/m/dashboard", shadowOf(view).lastLoadedUrl)
        assertTrue(state(a).getBoolean("serverDown"))
        fun served(path: String, mainFrame: Boolean) =
            client.shouldInterceptRequest(view, request(path, mainFrame))!!.data.readBytes().toString(Charsets.UTF_8)
        // /m/reports was never cached, so its main frame gets the offline page; /m/sales was
        // cached when the page above finished.
        assertEquals(file("m/offline.html"), served("/m/reports", true))
        assertEquals(file("m/sales.html"), served("/m/sales", true))
        // Assets come back with a MIME type matching their extension, here text/css.
        assertEquals(file("_next/static/css/app-3f2a.css"), served("/_next/static/css/app-3f2a.css", false))
        assertEquals("text/css", client.shouldInterceptRequest(view, request("/_next/static/css/app-3f2a.css", false))!!.mimeType)
        assertNull(OfflineShell.intercept(request("/m/reports", false)))   // only main frames fall back
    }

    @Test
    fun reportFailureMarksTheServerDownOnceTheConfirmationFails() {
        // Nothing listens on the app's port, so the confirming probe that reportFailure starts
        // fails.
        val a = enabled()   // no server on the app's port
        val listener = listen(a, "OfflineShell", "stateChanged")
        // reportFailure answers at once without marking the server down; the down state arrives
        // later, as a stateChanged event.
        assertFalse(call(a, "OfflineShell", "reportFailure").getJSONObject("data").getBoolean("serverDown"))
        // Within 4 s: before the periodic /up probes (1 s, then every 5 s) could count two failures.
        assertTrue(awaitMessage(4_000) { it.optString("callbackId") == listener &&
            it.getJSONObject("data").getBoolean("serverDown") } != null)
        // offline in the state follows the server being down.
        assertTrue(state(a).getBoolean("offline"))
    }

    @Test
    fun cancelWarmStopsAQueuedWarm() {
        startServer()
        val a = enabled()
        // The latch holds the shell's worker executor, reached by reflection, for up to ten
        // seconds, so the warm queued behind it cannot start before cancelWarm runs.
        val gate = java.util.concurrent.CountDownLatch(1)
        (OfflineShell::class.java.getDeclaredField("worker").apply { isAccessible = true }.get(null)
            as java.util.concurrent.Executor).execute { gate.await(10, java.util.concurrent.TimeUnit.SECONDS) }
        // The page's warm call, posted without waiting: its answer comes only once the worker is free.
        val warm = send(a, "OfflineShell", "warm", JSONObject().put("paths", JSONArray(listOf("/m/dashboard"))))
        call(a, "OfflineShell", "cancelWarm")
        // Releasing the gate lets the queued warm run; it finds the cancellation and returns a
        // cancelled summary with nothing cached.
        gate.countDown()
        val summary = awaitMessage { it.optString("callbackId") == warm }!!.getJSONObject("data")
        assertTrue(summary.getBoolean("cancelled")); assertEquals(0, summary.getInt("docs"))
        assertEquals(0, state(a).getInt("cacheDocs"))
    }

    @Test
    fun cacheKeysCarryTheirKindAndSkipWhatIsNotTheShell() {
        // Returns the key and its kind, or null when keyFor declines the URL; the first argument
        // is the origin the URL must match.
        fun key(url: String, method: String = "GET", range: Boolean = false) =
            ShellCacheKey.keyFor("$base/", url, method, range)?.let { "${it.key} ${it.kind}" }
        // Documents get a D: prefix and lose a trailing slash, and the bare origin becomes D:/.
        assertEquals("D:/m/dashboard DOCUMENT", key("$base/m/dashboard/"))
        assertEquals("D:/ DOCUMENT", key(base))
        // Paths under /_next/static and /fonts, and files with the listed extensions anywhere,
        // become A: assets.
        assertEquals("A:/_next/static/chunks/a.js ASSET", key("$base/_next/static/chunks/a.js"))
        assertEquals("A:/fonts/vazir ASSET", key("$base/fonts/vazir"))
        for (ext in listOf("js", "css", "woff2", "ttf", "otf", "png", "jpeg", "webp", "svg", "webmanifest"))
            assertEquals("A:/m/x.$ext ASSET", key("$base/m/x.$ext"))
        // /_next/image keeps its query string in the key; without a query string it gets no key at
        // all.
        assertEquals("A:/_next/image?url=%2Fa.png&w=64 ASSET", key("$base/_next/image?url=%2Fa.png&w=64"))
        // Refused here: API, auth, Next data and __radif paths, dot segments, empty segments,
        // another port and another scheme.
        for (url in listOf("$base/_next/image", "$base/api/sales", "$base/auth/login", "$base/_next/data/b/x.json",
            "$base/__radif/x", "$base/m/../api", "$base/m//x", "http://127.0.0.1:1/m/x", "https://127.0.0.1:18380/m/x"))
            assertNull(url, key(url))
        // A POST document and a ranged asset request both get no key.
        assertNull(key("$base/m/x", method = "POST")); assertNull(key("$base/m/x.js", range = true))
        // SyncCredentials drops the trailing slash of the saved API base.
        SyncCredentials(app).save("t", "http://127.0.0.1:1/api/")
        assertEquals("http://127.0.0.1:1/api", SyncCredentials(app).apiBase)
    }

    @Test
    fun serverIsDownAfterTwoFailedProbesOfOneKind() {
        val s = OfflineState().apply { enabled = true }
        // onProbe returns true only when the up or down state changes: the first HARD_FAIL is only
        // counted, the second marks the server down, and useCache turns true.
        assertFalse(s.onProbe(Probe.HARD_FAIL)); assertTrue(s.onProbe(Probe.HARD_FAIL)); assertTrue(s.useCache())
        // One OK probe brings the server back up at once.
        assertTrue(s.onProbe(Probe.OK))
        // Failures must be of one kind in a row: SOFT, HARD, SOFT never reaches two of a kind, so
        // nothing changes.
        for (p in listOf(Probe.SOFT_FAIL, Probe.HARD_FAIL, Probe.SOFT_FAIL)) assertFalse(s.onProbe(p))
        // This is the second SOFT_FAIL in a row, so the server is marked down.
        assertTrue(s.onProbe(Probe.SOFT_FAIL))
        // Losing the network reports no change while the server is already down, and with no
        // network an OK probe does not lift the down state.
        assertFalse(s.setNetworkAvailable(false)); assertFalse(s.onProbe(Probe.OK)); assertTrue(s.useCache())
        // The network returning counts as a change, confirmDown then marks the server down
        // directly, and a later failure changes nothing.
        assertTrue(s.setNetworkAvailable(true)); assertTrue(s.confirmDown()); assertFalse(s.onProbe(Probe.HARD_FAIL))
        // A disabled shell stops using the cache whatever the down state is.
        s.enabled = false; assertFalse(s.useCache())
        val shop = startServer()
        // probe maps a normal reply to OK, an HTTP 503 to SOFT_FAIL and a refused connection to
        // HARD_FAIL.
        assertEquals(Probe.OK, OfflineShell.probe("$base/up"))
        shop.setFailStatus(503); assertEquals(Probe.SOFT_FAIL, OfflineShell.probe("$base/up"))
        shop.stop(); server = null; assertEquals(Probe.HARD_FAIL, OfflineShell.probe("$base/up"))
    }
}
