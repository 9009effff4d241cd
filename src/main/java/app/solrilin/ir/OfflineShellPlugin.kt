package app.solrilin.ir

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Bridge for the offline shell: lets the UI read network and cache state,
 * configure the API base, warm the cache explicitly and clear it.
 *
 * Events emitted to JS:
 *   - "stateChanged" — the same object getState() resolves with
 *   - "warmProgress" — { done, total }
 */
@CapacitorPlugin(name = "OfflineShell")
class OfflineShellPlugin : Plugin() {

    /**
     * Kept as one stored instance so removeListener gets the same reference that addListener
     * registered.
     */
    private val listener: () -> Unit = {
        notifyListeners("stateChanged", stateObject())
    }

    override fun load() {
        OfflineShell.init(context)
        OfflineShell.addListener(listener)
    }

    override fun handleOnDestroy() {
        // Unregister before teardown so state changes stop reaching this plugin once it is
        // destroyed.
        OfflineShell.removeListener(listener)
        super.handleOnDestroy()
    }

    private fun stateObject(): JSObject {
        val s = OfflineShell.stats()
        return JSObject().apply {
            put("enabled", OfflineShell.state.enabled)
            put("networkAvailable", OfflineShell.state.networkAvailable)
            put("serverDown", OfflineShell.state.serverDown)
            put("offline", OfflineShell.state.effectiveOffline())
            put("cacheDocs", s.docs)
            put("cacheAssets", s.assets)
            put("cacheBytes", s.bytes)
            put("lastWarmAt", s.lastWarmAt)
            put("lastWarmFailed", s.lastFailed)
        }
    }

    @PluginMethod
    fun getState(call: PluginCall) {
        call.resolve(stateObject())
    }

    /**
     * Sets the API base URL (e.g. "https://app.example") when given.
     * Can also toggle enable/disable of the shell behaviour.
     */
    @PluginMethod
    fun configure(call: PluginCall) {
        call.getString("apiBase")?.let { OfflineShell.configureApi(it) }
        // A call without "enabled" leaves the setting alone. The default and the "== true" only
        // cover a present key whose value is not a boolean.
        if (call.data.has("enabled")) {
            OfflineShell.setEnabled(call.getBoolean("enabled", false) == true)
        }
        call.resolve(stateObject())
    }

    /**
     * Warms up to 120 of the given paths, then resolves with the summary
     * when done or cancelled.
     */
    @PluginMethod
    fun warm(call: PluginCall) {
        // A missing "paths" key warms an empty list.
        val arr = call.getArray("paths") ?: JSArray()
        // Non-string entries are dropped before the cap, so 150 strings plus 5 nulls still warm
        // the first 120 strings.
        val paths = (0 until arr.length()).mapNotNull { arr.optString(it, null) }.take(120)
        OfflineShell.warm(paths, OfflineShell.userAgent, object : OfflineShell.WarmListener {
            override fun onProgress(done: Int, total: Int) {
                notifyListeners("warmProgress", JSObject().apply {
                    put("done", done)
                    put("total", total)
                })
            }

            // The call resolves only here. Progress goes out as "warmProgress" events, not through
            // the call.
            override fun onDone(summary: ShellWarmer.Summary) {
                call.resolve(JSObject().apply {
                    put("docs", summary.docs)
                    put("assets", summary.assets)
                    put("failed", JSArray(summary.failed))
                    put("skippedRedirect", JSArray(summary.skippedRedirect))
                    put("cancelled", summary.cancelled)
                })
            }
        })
    }

    @PluginMethod
    fun cancelWarm(call: PluginCall) {
        OfflineShell.cancelWarm()
        call.resolve()
    }

    @PluginMethod
    fun wipe(call: PluginCall) {
        // Resolves with fresh state so the UI sees the cache counts after clearing.
        OfflineShell.wipe()
        call.resolve(stateObject())
    }

    /**
     * Called by the page to report a hard failure to the shell.
     */
    @PluginMethod
    fun reportFailure(call: PluginCall) {
        OfflineShell.reportHardFailure()
        call.resolve(stateObject())
    }
}
