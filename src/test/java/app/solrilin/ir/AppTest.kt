package app.solrilin.ir

import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWebView
import stubs.AndroidKeyStoreStub
import stubs.ShopServer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the app as Android would under Robolectric: the host's parts that Robolectric lacks
 * (installed WebView package, ServiceWorkerController, Android Keystore, WorkManager's start)
 * are given here, and the page's calls go through Capacitor's "androidBridge" interface.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppTest.ShadowServiceWorkers::class, AppTest.RecordingWebView::class])
abstract class AppTest {
    protected val app: android.app.Application get() = RuntimeEnvironment.getApplication()
    protected var server: ShopServer? = null
    private val callbackIds = AtomicInteger(0)

    @Before
    fun setUpHost() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"; versionName = "130.0.6723.58"
        })
        AndroidKeyStoreStub.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        evaluated.clear()
    }

    @After
    fun stopServer() { server?.stop() }

    /** The stand-in web server on the port that src/test/assets/capacitor.config.json names. */
    protected fun startServer(): ShopServer = ShopServer.start(ShopServer.DEFAULT_PORT).also { server = it }

    protected fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Posts a page-style plugin call to the bridge and returns the answer that comes back to the page. */
    protected fun call(activity: MainActivity, plugin: String, method: String, options: JSONObject = JSONObject()): JSONObject {
        val id = send(activity, plugin, method, options)
        return awaitMessage(timeoutMs = 30_000) { it.optString("callbackId") == id }
            ?: throw AssertionError("no answer to $plugin.$method")
    }

    /** Registers a page listener for [event]; its events are then found with [events]. */
    protected fun listen(activity: MainActivity, plugin: String, event: String): String =
        send(activity, plugin, "addListener", JSONObject().put("eventName", event))

    /**
     * Posts a page-style plugin call without awaiting its answer, and returns its callback id once
     * the plugin has run it (plugin calls run in order on the bridge's task thread).
     */
    protected fun send(activity: MainActivity, plugin: String, method: String, options: JSONObject = JSONObject()): String {
        val id = callbackIds.incrementAndGet().toString()
        val message = JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", options).toString()
        val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge")
        val thread = Thread { handler.javaClass.getMethod("postMessage", String::class.java).invoke(handler, message) }
        thread.start(); thread.join()
        val ran = CountDownLatch(1)
        activity.bridge.execute { ran.countDown() }
        ran.await(10, TimeUnit.SECONDS)
        idleMain()
        return id
    }

    /** The data of each event sent to the listener [listenerId], in order. */
    protected fun events(listenerId: String): List<JSONObject> =
        messages().filter { it.optString("callbackId") == listenerId }.map { it.optJSONObject("data") ?: JSONObject() }

    protected fun awaitMessage(timeoutMs: Long = 10_000, match: (JSONObject) -> Boolean): JSONObject? {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idleMain()
            messages().lastOrNull(match)?.let { return it }
            Thread.sleep(10)
        }
        return null
    }

    /** The device's network as ConnectivityManager reports it: online has the INTERNET capability. */
    protected fun setOnline(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val shadow = shadowOf(cm)
        shadow.setDefaultNetworkActive(online)
        if (!online) { shadow.setActiveNetworkInfo(null); return }
        val network = cm.activeNetwork ?: ShadowNetwork.newInstance(1).also {
            shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        }
        shadow.setNetworkCapabilities(cm.activeNetwork ?: network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    protected fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    private fun messages(): List<JSONObject> = evaluated.mapNotNull { js ->
        js.takeIf { it.startsWith(FROM_NATIVE) }?.let { JSONObject(it.removePrefix(FROM_NATIVE).removeSuffix(")")) }
    }

    /** ServiceWorkerController.getInstance() throws under Robolectric; the WebView provider gives one. */
    @Implements(ServiceWorkerController::class)
    class ShadowServiceWorkers {
        companion object {
            @JvmStatic @Implementation
            fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
                override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
                override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
            }
        }
    }

    /** Keeps every script evaluated in the WebView (Robolectric keeps only the last). */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            evaluated.add(script)
            super.evaluateJavascript(script, callback)
        }
    }

    companion object {
        private const val FROM_NATIVE = "window.Capacitor.fromNative("
        val evaluated = CopyOnWriteArrayList<String>()
    }
}
