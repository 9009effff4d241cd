package app.solrilin.ir

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * [ShellFetcher] over HttpURLConnection: sends the given Cookie and User-Agent, follows
 * redirects, and reports the final URL, status, mime type and charset of the answer.
 * Null when nothing came back (I/O failure).
 */
class HttpShellFetcher : ShellFetcher {
    override fun get(url: String, cookie: String?, userAgent: String?): ShellFetchResult? {
        val conn = try { URL(url).openConnection() as HttpURLConnection } catch (e: Exception) { return null }
        return try {
            conn.instanceFollowRedirects = true
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            cookie?.let { conn.setRequestProperty("Cookie", it) }
            userAgent?.let { conn.setRequestProperty("User-Agent", it) }
            val status = conn.responseCode
            val body = (if (status >= 400) conn.errorStream else conn.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
            val type = conn.contentType.orEmpty()
            val charset = type.split(';').drop(1).map { it.trim() }
                .firstOrNull { it.startsWith("charset=", ignoreCase = true) }
                ?.substringAfter('=')?.trim('"', ' ')
            ShellFetchResult(
                finalUrl = conn.url.toString(),
                status = status,
                mime = type.substringBefore(';').trim().lowercase(),
                encoding = charset,
                body = body,
            )
        } catch (e: IOException) {
            null
        } finally {
            conn.disconnect()
        }
    }
}
