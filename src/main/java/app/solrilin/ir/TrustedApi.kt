package app.solrilin.ir

import android.content.Context
import android.content.pm.ApplicationInfo
import java.net.URI

/**
 * The offline sync POSTs a Bearer token only to the app's own REST API —
 * never to whatever a stray message claims. The endpoint is accepted solely
 * when it is HTTPS on the trusted domain or one of its subdomains. Debuggable
 * builds accept any `http`/`https` URL.
 */
object TrustedApi {

    private const val ROOT = "trusted-api.example"

    fun isTrustedHost(url: String): Boolean {
        val u = try { URI(url) } catch (e: Exception) { return false }
        val host = u.host?.lowercase() ?: return false
        if (u.scheme?.lowercase() != "https") return false
        return host == ROOT || host.endsWith(".$ROOT")
    }

    fun isDebuggable(context: Context): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    fun allowed(context: Context, url: String): Boolean =
        url.startsWith("http") && (isTrustedHost(url) || isDebuggable(context))
}
