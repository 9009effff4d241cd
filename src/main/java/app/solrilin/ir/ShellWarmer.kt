/*
 * Warms an offline app shell by fetching route documents and the assets they reference, then
 * storing them in a cache under an epoch. Work runs in three phases over one shared asset set.
 * First, the documents are fetched one at a time, and each accepted page adds the asset paths it
 * names. Second, webpack runtime chunks in that set are parsed for more static paths. Third, every
 * collected asset is fetched or touched on a four-thread pool. Counters and failure lists are
 * thread-safe, and the result is returned as a Summary.
 */
package app.solrilin.ir

import java.net.URI
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * App-shell warmer: fetch the route docs + their SSR asset graph (plus same-origin
 * webpack runtime chunks) into [OfflineShellCache] via [ShellFetcher], with
 * hard validation + a redirect gate.
 *
 * It must NEVER cache a redirect — a `finalUrl` off `(origin, path)` means an
 * auth/geo/maintenance page was served; that is skipped and reported.
 */
class ShellWarmer(
    private val cache: OfflineShellCache,
    private val fetcher: ShellFetcher,
) {
    data class Summary(
        val docs: Int,
        val assets: Int,
        val failed: List<String>,
        /** Paths whose fetch redirected off-route (auth/geo/maintenance). */
        val skippedRedirect: List<String>,
        val cancelled: Boolean,
    )

    /** Route path is safe to fetch: no traversal/query tricks, printable ASCII, at most 200 chars. */
    fun validPath(path: String): Boolean =
        (path == "" || path.startsWith("")) &&
            !path.contains("..") && !path.contains("//") &&
            !path.contains('?') && !path.contains('#') && !path.contains('\\') &&
            path.length <= 200 && path.all { it.code in 33..126 }

    fun warm(
        appOrigin: String,
        paths: List<String>,
        epoch: Long,
        cookie: String?,
        userAgent: String?,
        cancelled: AtomicBoolean = AtomicBoolean(false),
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): Summary {
        val origin = appOrigin.trimEnd('/')
        // Paths failing validPath are dropped without being reported, and duplicates are removed,
        // so each document is fetched at most once.
        val safePaths = paths.filter(::validPath).distinct()
        val docs = AtomicInteger(0)
        val assets = AtomicInteger(0)
        val failed = Collections.synchronizedList(mutableListOf<String>())
        val skipped = Collections.synchronizedList(mutableListOf<String>())

        // Phase 1: documents, sequentially (cheap; gate-sensitive).
        var done = 0
        // This set is shared by all three phases, and being a set means an asset named by several
        // documents is fetched only once.
        val assetSet = Collections.synchronizedSet(mutableSetOf<String>())
        for (path in safePaths) {
            if (cancelled.get()) break
            when (fetchDocument(origin, path, epoch, cookie, userAgent, assetSet)) {
                DocResult.OK -> docs.incrementAndGet()
                DocResult.REDIRECTED -> skipped.add(path)
                DocResult.FAILED -> failed.add(path)
            }
            // The total reserves one extra step for phase 3. With 3 paths, progress reads 1/4,
            // 2/4, 3/4, and 4/4 only after the assets finish, so a cancelled run never reaches the
            // total.
            onProgress(++done, safePaths.size + 1)
        }

        // Phase 2: webpack runtime chunks discovered in the docs, expand their
        // own dependency graphs (lazy-route chunks named in the runtime).
        if (!cancelled.get()) expandRuntimeChunks(origin, assetSet, cookie, userAgent, cancelled)

        // Phase 3: assets, bounded parallelism.
        if (!cancelled.get()) {
            val pool = Executors.newFixedThreadPool(4)
            try {
                // The snapshot fixes an order, so index i in the result loop maps each future back
                // to its path.
                val list = assetSet.toList()
                pool.invokeAll(list.map { path ->
                    Callable {
                        if (cancelled.get()) return@Callable
                        val url = origin + path
                        // A path with no cache key is skipped and counted as neither an asset nor
                        // a failure.
                        val key = ShellCacheKey.keyFor(origin, url) ?: return@Callable
                        // An already-cached asset is only re-stamped with this epoch and counted,
                        // without a network fetch.
                        if (cache.has(key.key)) {
                            cache.touch(key.key, epoch)
                            assets.incrementAndGet()
                            return@Callable
                        }
                        // Assets are requested with a null cookie, unlike documents.
                        val f = fetcher.get(url, null, userAgent)
                        if (f == null || f.status != 200) {
                            failed.add(path)
                        } else if (sameOriginPath(origin, f.finalUrl, path) &&
                            cache.put(key.key, f.mime, f.encoding, f.body, epoch)
                        ) {
                            assets.incrementAndGet()
                        } else {
                            failed.add(path)
                        }
                    }
                }).forEachIndexed { i, f -> try { f.get() } catch (e: ExecutionException) { failed.add(list[i]) } }
            } finally {
                pool.shutdown()
            }
            onProgress(++done, safePaths.size + 1)
        }

        return Summary(
            docs = docs.get(), assets = assets.get(),
            failed = failed.toList(), skippedRedirect = skipped.toList(),
            cancelled = cancelled.get(),
        )
    }

    /** Targeted refresh for one path. */
    fun refreshOne(appOrigin: String, path: String, epoch: Long, cookie: String?, userAgent: String?) =
        warm(appOrigin, listOf(path), epoch, cookie, userAgent)

    private fun expandRuntimeChunks(
        origin: String,
        assets: MutableSet<String>,
        cookie: String?,
        userAgent: String?,
        cancelled: AtomicBoolean,
    ) {
        // The filter iterates over a copy, so chunks added inside the loop are not themselves
        // expanded.
        for (asset in assets.filter { it.contains("/webpack-") && it.endsWith(".js") }) {
            if (cancelled.get()) return
            val key = ShellCacheKey.keyFor(origin, origin + asset) ?: continue
            // A cached copy is read first. A freshly fetched copy is only parsed here and not
            // stored, so phase 3 fetches it again.
            var text = cache.open(key.key)?.stream?.readBytes()?.toString(Charsets.UTF_8)
            if (text == null) {
                val f = fetcher.get(origin + asset, null, userAgent)
                if (f != null && f.status == 200) {
                    text = f.body.toString(Charsets.UTF_8)
                }
            }
            text?.let { js ->
                assets.addAll(ShellCacheKey.extractAssets(js).filter { it.startsWith("/_next/static/") })
            }
        }
    }

    private enum class DocResult { OK, REDIRECTED, FAILED }

    private fun fetchDocument(
        origin: String,
        path: String,
        epoch: Long,
        cookie: String?,
        userAgent: String?,
        assets: MutableSet<String>,
    ): DocResult {
        val url = origin + path
        // Documents are fetched with the user's cookie.
        val key = ShellCacheKey.keyFor(origin, url) ?: return DocResult.FAILED
        val f = fetcher.get(url, cookie, userAgent) ?: return DocResult.FAILED
        // Redirect gate: a finalUrl off (origin, path) is an
        // auth/geo/maintenance page — never cache it.
        if (!sameOriginPath(origin, f.finalUrl, path)) return DocResult.REDIRECTED
        if (f.status != 200 || f.mime.contains("html").not()) return DocResult.FAILED
        // Assets are extracted only after the page is stored, so a page that fails to cache adds
        // nothing to the set.
        if (!cache.put(key.key, f.mime, f.encoding, f.body, epoch)) return DocResult.FAILED
        val html = f.body.toString(Charsets.UTF_8)
        assets.addAll(ShellCacheKey.extractAssets(html))
        return DocResult.OK
    }

    /** True iff [finalUrl] resolves to the SAME origin and the SAME path. */
    private fun sameOriginPath(origin: String, finalUrl: String, path: String): Boolean =
        try {
            val u = URI(finalUrl)
            val fo = ShellCacheKey.originOf(u)
            val raw = u.rawPath ?: "/"
            // The origin match ignores case, and a trailing slash is ignored except on the root,
            // so "/docs/" matches "/docs" while "/" stays "/". A missing raw path counts as "/".
            fo != null && fo.equals(origin, ignoreCase = true) &&
                (if (raw.length > 1) raw.trimEnd('/') else raw) ==
                (if (path.length > 1) path.trimEnd('/') else path)
        } catch (e: Exception) {
            // An unparseable finalUrl makes a document count as redirected and an asset count as
            // failed.
            false
        }
}
