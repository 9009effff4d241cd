package app.solrilin.ir

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * [SyncHttp] that POSTs JSON to [apiBase] + path with the bearer [token].
 * An answer of any status is `network = false`; no answer at all is `network = true`.
 */
class HttpSyncClient(private val apiBase: String, private val token: String) : SyncHttp {
    override fun post(path: String, body: String): HttpResult {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(apiBase + path).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = conn.responseCode
            val text = (if (status >= 400) conn.errorStream else conn.inputStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
            HttpResult(status, text, network = false)
        } catch (e: IOException) {
            HttpResult(0, null, network = true)
        } finally {
            conn?.disconnect()
        }
    }
}
