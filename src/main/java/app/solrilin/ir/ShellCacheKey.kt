/*
 * Maps a request to a shell cache key, or null when it must not be cached: only same-origin GETs
 * without Range on allowed paths qualify, and the "A:" or "D:" prefix marks asset or document.
 * originOf normalizes origins for that comparison, and extractAssets pulls static asset paths out
 * of fetched HTML.
 */
package app.solrilin.ir

import java.net.URI

object ShellCacheKey {
    enum class Kind { DOCUMENT, ASSET }

    data class Key(val key: String, val kind: Kind)

    // Only plain same-origin GETs without a Range header map to a cache key.
    fun keyFor(appOrigin: String, url: String, method: String = "GET", hasRange: Boolean = false): Key? {
        if (!method.equals("GET", ignoreCase = true) || hasRange) return null
        val uri = try { URI(url) } catch (_: Exception) { return null }
        val origin = originOf(uri) ?: return null
        if (!origin.equals(appOrigin.trimEnd('/'), ignoreCase = true)) return null
        val path = normalizePath(uri.rawPath ?: "/")
        /**
         * Checked after normalizing, so "/a/" becomes "/a" and passes, while "/a//b" or "/a/../b"
         * is refused.
         */
        if (path.contains("..") || path.contains("//")) return null
        if (DENY_PREFIXES.any { path.startsWith(it) }) return null
        /**
         * Image optimizer URLs differ only by query, so the raw query joins the key, and a missing
         * query gives no key.
         */
        if (path == "/_next/image") {
            val q = uri.rawQuery ?: return null
            return Key("A:$path?$q", Kind.ASSET)
        }
        if (ASSET_PREFIXES.any { path.startsWith(it) } || ASSET_SUFFIXES.any { path.endsWith(it) }) {
            return Key("A:$path", Kind.ASSET)
        }
        if (path == "" || path.startsWith("")) return Key("D:$path", Kind.DOCUMENT)
        return null
    }

    fun originOf(uri: URI): String? {
        val scheme = uri.scheme?.lowercase() ?: return null
        val host = uri.host?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null
        val port = uri.port
        val defaultPort = (scheme == "http" && port == 80) || (scheme == "https" && port == 443)
        return if (port == -1 || defaultPort) "$scheme://$host" else "$scheme://$host:$port"
    }

    fun originOf(url: String): String? = try { originOf(URI(url)) } catch (_: Exception) { null }

    private fun normalizePath(raw: String): String {
        val p = raw.ifEmpty { "/" }
        // "/docs/" becomes "/docs", while "/" and an empty path both end as "/".
        return if (p.length > 1 && p.endsWith("/")) p.trimEnd('/') else p
    }

    fun extractAssets(html: String): Set<String> {
        val out = LinkedHashSet<String>()
        // Three passes feed one LinkedHashSet, keeping first-seen order and collapsing duplicates.
        for (m in HTML_ASSET.findAll(html)) add(out, m.groupValues[1])
        // Relative chunk references gain the prefix, e.g. "static/chunks/main.js" becomes
        // "/_next/static/chunks/main.js".
        for (m in CHUNK_REF.findAll(html)) add(out, "/_next/" + m.groupValues[1])
        for (m in PUBLIC_REF.findAll(html)) add(out, m.groupValues[1])
        return out
    }

    private fun add(out: MutableSet<String>, raw: String) {
        // The query is stripped before the extension test, so "app.css?v=2" is stored as
        // "app.css".
        val path = raw.substringBefore('?')
        if (STATIC_EXT.containsMatchIn(path)) out.add(path)
    }

    private val DENY_PREFIXES = listOf("/api/", "/__radif/", "/_next/data/", "/auth/")

    private val ASSET_PREFIXES = listOf(
        "/_next/static/", "/image/", "/images/", "/fonts/", "/icons/", "/m/icons/", "/_next/image",
    )

    private val ASSET_SUFFIXES = listOf(
        ".js", ".css", ".woff", ".woff2", ".ttf", ".otf", ".png", ".jpg", ".jpeg", ".webp",
        ".svg", ".ico", ".gif", ".avif", ".json", ".webmanifest",
    )

    private const val PATH_CHARS = ""

    private val HTML_ASSET = Regex("""["'(=](/_next/static/[A-Za-z0-9_\-./%@~+()\[\]]+)""")
    private val CHUNK_REF = Regex("""["'](static/(?:chunks|css|media)/[A-Za-z0-9_\-./%@~+()\[\]]+)""")
    private val PUBLIC_REF = Regex("""(?:src|href)=["'](/(?:image|images|fonts|icons|m/icons)/[A-Za-z0-9_\-./%@~+()\[\]]+)""")
    private val STATIC_EXT = Regex("""\.(?:js|css|woff2?|ttf|otf|png|jpe?g|webp|svg|ico|gif|avif|json|webmanifest)$""")
}
