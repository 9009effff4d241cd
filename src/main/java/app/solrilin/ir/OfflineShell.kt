package app.solrilin.ir

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The offline shell: a WebView-level cache of the web app that is served once the server is
 * confirmed down. This object owns the cache, the connectivity monitor, the offline probe and
 * the background warmer.
 */
object OfflineShell {

    // ---------- tunables ----------
    private const val PROBE_INTERVAL_S = 5L       // soft probe cadence while enabled
    private const val CONFIRM_ATTEMPTS = 3        // hard-fail confirmation: N tries …
    private const val CONFIRM_GAP_MS = 700L       // … spaced by this gap
    /** A finished page load only refreshes its document if the last refresh is older than this. */
    private const val REFRESH_MIN_GAP_MS = 60_000L
    /**
     * 120 MiB, that is 125,829,120 bytes.
     */
    private const val MAX_CACHE_BYTES = 120L * 1024 * 1024   // byte-bounded quota

    private const val PREFS = "radif_offline_shell"
    private const val K_ENABLED = "enabled"
    private const val K_API_ORIGIN = "api_origin"
    private const val K_EPOCH = "epoch"
    private const val K_LAST_WARM = "last_warm_at"
    private const val K_LAST_DOCS = "last_docs"
    private const val K_LAST_ASSETS = "last_assets"
    private const val K_LAST_FAILED = "last_failed"

    // ---------- state ----------
    val state = OfflineState()
    /** The WebView's user agent; stays nullable until it is set. */
    @Volatile var userAgent: String? = null

    private var initialized = false
    private lateinit var appContext: Context
    private lateinit var cache: OfflineShellCache
    private lateinit var warmer: ShellWarmer

    @Volatile private var appOrigin: String = ""   // scheme://host of the loaded web app
    @Volatile private var apiOrigin: String = ""   // scheme://host of the configured API

    /**
     * One thread runs warms and refreshes in order, never at the same time.
     */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "radif-shell-warm").apply { isDaemon = true } }
    private var probeExec: ScheduledExecutorService? = null
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    private val warmCancel = AtomicBoolean(false)
    private val lastRefresh = HashMap<String, Long>()   // D: relPath → last refresh time (ms)
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private val confirming = AtomicBoolean(false)
    private val confirmExec = Executors.newSingleThreadExecutor { r -> Thread(r, "radif-offline-confirm").apply { isDaemon = true } }

    private fun prefs() = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ----------------------------- lifecycle -----------------------------

    @Synchronized
    fun init(context: Context) {
        // Repeat calls are no-ops, so the first context and the stored state win.
        if (initialized) return
        appContext = context.applicationContext
        cache = OfflineShellCache(File(appContext.filesDir, "offline-shell"))
        warmer = ShellWarmer(cache, HttpShellFetcher())
        apiOrigin = prefs().getString(K_API_ORIGIN, "") ?: ""
        state.enabled = prefs().getBoolean(K_ENABLED, false)   // off by default
        initialized = true
        if (state.enabled) startMonitoring()
    }

    fun setAppOrigin(url: String?) {
        // A null or unparseable URL leaves appOrigin empty, which turns off intercept, refresh and
        // warm.
        appOrigin = ShellCacheKey.originOf(url.orEmpty()).orEmpty()
    }

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }
    /**
     * Each listener is isolated so one that throws does not stop the rest.
     */
    private fun notifyChanged() { listeners.forEach { runCatching { it() } } }

    // ----------------------------- controls -----------------------------

    fun isEnabled(): Boolean = initialized && state.enabled

    /** The single switch. ON starts monitoring; OFF stops it and cancels a running warm. */
    fun setEnabled(enabled: Boolean) {
        if (!initialized) return
        prefs().edit().putBoolean(K_ENABLED, enabled).apply()
        state.enabled = enabled
        if (enabled) {
            startMonitoring()
        } else {
            stopMonitoring()
            warmCancel.set(true)
        }
        notifyChanged()
    }

    /** Deletes the cached shell and the prefs that describe the last warm. */
    fun wipe() {
        if (!initialized) return
        // Cancel first, then clear on the warm thread once a running warm has stopped.
        warmCancel.set(true)
        worker.submit {
            cache.clear()
            prefs().edit()
                .remove(K_LAST_WARM).remove(K_LAST_DOCS).remove(K_LAST_ASSETS).remove(K_LAST_FAILED)
                .apply()
        }.get()
        notifyChanged()
    }

    /** Accepts the API base only if [TrustedApi] allows it, and persists only its scheme://host. */
    fun configureApi(apiBase: String?) {
        // A rejected base leaves the previously stored origin in place.
        if (!TrustedApi.allowed(appContext, apiBase.orEmpty())) return
        val origin = ShellCacheKey.originOf(apiBase.orEmpty()) ?: return
        apiOrigin = origin
        prefs().edit().putString(K_API_ORIGIN, origin).apply()
    }

    // ----------------------------- monitoring -----------------------------

    @Synchronized
    private fun startMonitoring() {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (cm != null && netCallback == null) {
            state.setNetworkAvailable(hasNetwork(cm))
            // Track every network advertising INTERNET, instead of trusting the last
            // onAvailable(): losing one network while another is still up must not report offline.
            val active = ConcurrentHashMap.newKeySet<Network>()
            // The set is seeded with the current network so a loss reported before any onAvailable
            // is judged against it.
            cm.activeNetwork?.takeIf { hasNetwork(cm) }?.let { active.add(it) }
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    active.add(network)
                    if (state.setNetworkAvailable(true)) notifyChanged()
                }
                override fun onLost(network: Network) {
                    active.remove(network)
                    if (state.setNetworkAvailable(active.isNotEmpty())) notifyChanged()
                }
            }
            try {
                cm.registerNetworkCallback(
                    NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build(), cb)
                // Stored only after registration succeeds, so a later start tries to register
                // again.
                netCallback = cb
            } catch (e: Exception) { /* registration refused — the probe still runs */ }
        }
        if (probeExec == null) {
            val s = Executors.newSingleThreadScheduledExecutor { r ->
                Thread(r, "radif-offline-probe").apply { isDaemon = true }
            }
            // runCatching matters: an exception thrown out of a scheduled task stops all its later
            // runs. With a fixed delay, a slow probe pushes the next one back.
            s.scheduleWithFixedDelay({ runCatching { probeOnce() } }, 1, PROBE_INTERVAL_S, TimeUnit.SECONDS)
            probeExec = s
        }
    }

    @Synchronized
    private fun stopMonitoring() {
        // shutdownNow interrupts a probe that is in flight.
        probeExec?.shutdownNow()
        probeExec = null
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        netCallback?.let { cb -> runCatching { cm?.unregisterNetworkCallback(cb) } }
        netCallback = null
        // Resetting the probe to OK keeps a failure recorded while monitoring from outliving it
        // once the switch is off.
        state.setNetworkAvailable(true)   // no signal ⇒ never flip to offline spuriously
        state.onProbe(OfflineState.Probe.OK)
    }

    private fun hasNetwork(cm: ConnectivityManager): Boolean {
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** One soft probe of GET /up, run by the scheduler. */
    internal fun probeOnce() {
        // Probe only while enabled, in the foreground and with a network.
        if (!state.enabled || !AppState.inForeground || !state.networkAvailable) return
        // The API origin is preferred; the app origin is used only while no API origin is set.
        val origin = apiOrigin.ifEmpty { appOrigin }
        if (origin.isEmpty()) return
        if (state.onProbe(probe("$origin/up"))) notifyChanged()
    }

    /** One GET of [url]: a 5xx answer is SOFT_FAIL, no answer is HARD_FAIL, anything else is OK. */
    fun probe(url: String): OfflineState.Probe {
        val conn = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 5_000
                readTimeout = 5_000
                // Bypasses the HTTP cache so a stored reply cannot pass for a live server.
                useCaches = false
            }
        } catch (e: Exception) {
            return OfflineState.Probe.HARD_FAIL
        }
        return try {
            // A 4xx still counts as OK, since the server answered.
            if (conn.responseCode in 500..599) OfflineState.Probe.SOFT_FAIL else OfflineState.Probe.OK
        } catch (e: Exception) {
            OfflineState.Probe.HARD_FAIL
        } finally {
            conn.disconnect()
        }
    }

    /** Confirms a reported failure with up to [CONFIRM_ATTEMPTS] spaced /up probes on a private
     *  thread; the server is marked down only if every probe hard-fails. */
    fun reportHardFailure() {
        if (!initialized || !state.enabled || state.serverDown || !state.networkAvailable) return
        // Only one confirmation runs at a time; reports that arrive while one is running are
        // dropped, not queued.
        if (!confirming.compareAndSet(false, true)) return
        confirmExec.execute {
            try {
                val origin = apiOrigin.ifEmpty { appOrigin }
                if (origin.isEmpty()) return@execute
                // Three tries with two 700 ms gaps: at least 1.4 s, and up to about 31.4 s when
                // every connect and read runs to its 5 s timeout.
                repeat(CONFIRM_ATTEMPTS) { i ->
                    if (i > 0) Thread.sleep(CONFIRM_GAP_MS)
                    // Any answer other than HARD_FAIL means the server is still reachable.
                    if (probe("$origin/up") != OfflineState.Probe.HARD_FAIL) return@execute
                }
                // Notifies only when confirmDown reports a change, so a repeat confirmation stays
                // silent.
                if (state.confirmDown()) notifyChanged()
            } finally {
                // Released in finally so the early returns (no origin, server answered) also free
                // the guard for the next report.
                confirming.set(false)
            }
        }
    }

    // ----------------------------- serve -----------------------------

    /** Serves a cached response while [OfflineState.useCache] holds; main-frame documents that are
     *  not cached fall back to /m/offline.html. */
    fun intercept(request: WebResourceRequest): WebResourceResponse? {
        if (!initialized || !state.useCache() || appOrigin.isEmpty()) return null
        val url = request.url.toString()
        // Header names are case-insensitive in HTTP, so "range" and "Range" both count.
        val hasRange = request.requestHeaders?.keys?.any { k -> k.equals("Range", true) } ?: false
        val key = ShellCacheKey.keyFor(appOrigin, url, request.method ?: "GET", hasRange) ?: return null
        var entry = cache.open(key.key)
        // Only main-frame documents fall back; subresources and frames with no entry return null
        // and go to the network.
        if (entry == null && request.isForMainFrame && key.kind == ShellCacheKey.Kind.DOCUMENT) {
            entry = cache.open("D:/m/offline.html")   // offline fallback document
        }
        if (entry == null) return null
        // no-store keeps the WebView from keeping the shell copy as if the server had sent it.
        val headers = hashMapOf("Cache-Control" to "no-store", "X-Radif-Offline-Shell" to "1")
        return WebResourceResponse(
            entry.entry.mime,
            entry.entry.encoding ?: (if (entry.entry.mime.startsWith("text/")) "utf-8" else null),
            200, "OK", headers, entry.stream)
    }

    /** Refreshes the finished document in the background with the page's cookies, at most once
     *  per [REFRESH_MIN_GAP_MS] per path. */
    fun onPageFinished(url: String?, userAgent: String?) {
        // No refresh while the cache is being served, since the page then came from the cache and
        // not from the server.
        if (!initialized || !state.enabled || state.useCache()) return
        val u = url ?: return
        if (appOrigin.isEmpty()) return
        val key = ShellCacheKey.keyFor(appOrigin, u) ?: return
        if (key.kind != ShellCacheKey.Kind.DOCUMENT) return
        val rel = key.key.removePrefix("D:")
        val now = System.currentTimeMillis()
        // lastRefresh is a plain HashMap, so it is read and written only under its own lock. The
        // time is stored before the fetch runs, so a failed refresh still waits the full gap.
        // Example: finishes at 0 s and 30 s refresh once; another at 61 s refreshes again.
        synchronized(lastRefresh) {
            if (now - (lastRefresh[rel] ?: 0L) < REFRESH_MIN_GAP_MS) return
            lastRefresh[rel] = now
        }
        val cookie = runCatching { CookieManager.getInstance().getCookie(appOrigin) }.getOrNull()
        // The current epoch is used without bumping it, so a refresh joins the generation of the
        // last warm.
        val epoch = prefs().getLong(K_EPOCH, 1)
        worker.execute { runCatching { warmer.refreshOne(appOrigin, rel, epoch, cookie, userAgent) } }
    }

    /** On a failed main-frame navigation: if a cached document (or the offline fallback) exists,
     *  marks the server down and reports whether the cache is now served. */
    fun onMainFrameNetworkError(url: String?): Boolean {
        if (!initialized || !state.enabled || appOrigin.isEmpty() || url == null) return false
        val key = ShellCacheKey.keyFor(appOrigin, url) ?: return false
        if (key.kind != ShellCacheKey.Kind.DOCUMENT) return false
        // The server is marked down only if there is something to show, either this document or
        // the offline fallback.
        if (!cache.has(key.key) && !cache.has("D:/m/offline.html")) return false
        if (state.confirmDown()) notifyChanged()
        // Returns useCache() rather than true, so the caller follows whatever the state decides
        // after confirmDown.
        return state.useCache()
    }

    // ----------------------------- warmer -----------------------------

    interface WarmListener {
        fun onProgress(done: Int, total: Int)
        fun onDone(summary: ShellWarmer.Summary)
    }

    /** Warm of explicit app-relative paths. Cookies are read on the caller's thread and passed in. */
    fun warm(paths: List<String>, userAgent: String?, listener: WarmListener) {
        if (!initialized || !state.enabled || appOrigin.isEmpty()) {
            // When not ready, every path is reported failed and cancelled, so the listener always
            // gets onDone.
            listener.onDone(ShellWarmer.Summary(0, 0, paths, emptyList(), true))
            return
        }
        warmCancel.set(false)
        // Each warm takes a new epoch; with no stored value the first warm gets 2.
        val epoch = prefs().getLong(K_EPOCH, 1) + 1
        prefs().edit().putLong(K_EPOCH, epoch).apply()
        val cookie = runCatching { CookieManager.getInstance().getCookie(appOrigin) }.getOrNull()
        // distinct() stops a caller that already lists the offline page from fetching it twice.
        val warmPaths = (paths + "/m/offline.html").distinct()   // the offline shell is mandatory
        worker.execute {
            // A warm that throws is reported as cancelled, so it skips the trim and leaves the
            // last-warm prefs untouched.
            val summary = runCatching {
                warmer.warm(appOrigin, warmPaths, epoch, cookie, userAgent, warmCancel) { d, t -> listener.onProgress(d, t) }
            }.getOrElse {
                ShellWarmer.Summary(0, 0, warmPaths, emptyList(), true)
            }
            if (!summary.cancelled) {
                // Trim older epochs only after a complete warm.
                cache.trim(epoch - 1, MAX_CACHE_BYTES)
                prefs().edit()
                    .putLong(K_LAST_WARM, System.currentTimeMillis())
                    .putInt(K_LAST_DOCS, summary.docs)
                    .putInt(K_LAST_ASSETS, summary.assets)
                    .putInt(K_LAST_FAILED, summary.failed.size)
                    .apply()
            }
            listener.onDone(summary)
            notifyChanged()
        }
    }

    /** Asks a running warm to stop. */
    fun cancelWarm() { warmCancel.set(true) }

    // ----------------------------- status -----------------------------

    data class Stats(val docs: Int, val assets: Int, val bytes: Long, val lastWarmAt: Long, val lastFailed: Int)

    fun stats(): Stats {
        if (!initialized) return Stats(0, 0, 0, 0, 0)
        val entries = cache.entries()
        return Stats(
            docs = entries.count { it.key.startsWith("D:") },
            assets = entries.count { it.key.startsWith("A:") },
            bytes = entries.sumOf { it.size },
            lastWarmAt = prefs().getLong(K_LAST_WARM, 0),
            lastFailed = prefs().getInt(K_LAST_FAILED, 0),
        )
    }

    internal fun cacheForTest(): OfflineShellCache = this.cache
}
