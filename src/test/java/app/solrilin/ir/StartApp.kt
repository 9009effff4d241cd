/*
 * Launches the app's main activity against a local stub server, marks the device online, and lets
 * the main thread go idle before reading the bridge. It then prints the WebView's last loaded URL,
 * the configured server URL, which of ten fixed plugin names the bridge has registered, and a flat
 * text outline of every visible view.
 */
package app.solrilin.ir

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README): launches MainActivity in Robolectric with the stubs/ web server
 * running, and prints what the screen shows. Left out of the test run (pom.xml's surefire excludes).
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        val server = startServer()
        println("stub web server: ${server.baseUrl()}")
        setOnline(true)
        val activity = launch().get()
        idleMain()
        val bridge = activity.bridge
        println("WebView URL    : ${shadowOf(bridge.webView).lastLoadedUrl}")
        println("server url     : ${bridge.config.serverUrl}")
        println("plugins        : " + listOf("NetworkPrinter", "NativeNotifications", "DevicePrinter", "BlePrinter",
            "DocumentPrinter", "NativeSpeech", "NativeFiles", "NativeContacts", "OfflineShell", "OfflineLedger")
            .filter { bridge.getPlugin(it) != null }.joinToString(", "))
        println("screen         :")
        dump(activity.window.decorView, "  ")
    }

    private fun dump(view: View, indent: String) {
        // A hidden view drops its whole subtree, because this return comes before the recursion
        // below.
        if (view.visibility != View.VISIBLE) return
        // Button is tested before TextView because Button extends TextView; in the other order,
        // buttons would print as plain text without the marker.
        when (view) {
            is Button -> println("${indent}[button] ${view.text}")
            is TextView -> if (view.text.isNotEmpty()) println("${indent}${view.text}")
            is ProgressBar -> println("${indent}(spinner)")
            is android.webkit.WebView -> println("${indent}(web view) ${view.url}")
        }
        // Children keep the parent's indent, so the outline stays flat. Any ViewGroup is descended
        // into, whichever branch above printed it.
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), indent)
    }
}
