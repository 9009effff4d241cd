package app.solrilin.ir

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTest() {
    @Test
    fun launchRegistersEveryPluginAndLoadsTheConfiguredUrl() {
        val activity = launch().get()
        val bridge = activity.bridge
        for (name in listOf("NetworkPrinter", "NativeNotifications", "DevicePrinter", "BlePrinter", "DocumentPrinter",
            "NativeSpeech", "NativeFiles", "NativeContacts", "OfflineShell", "OfflineLedger")) {
            assertTrue(name, bridge.getPlugin(name) != null)
        }
        assertEquals("http://127.0.0.1:18380", bridge.config.serverUrl)
        assertTrue(shadowOf(bridge.webView).lastLoadedUrl.startsWith("http://127.0.0.1:18380"))
        // 0xFFFFFFFF is a Long literal, and toInt() gives -1, which is opaque white as a packed
        // ARGB int.
        assertEquals(0xFFFFFFFF.toInt(), activity.resources.getColor(R.color.splashBackground, activity.theme))
        assertTrue(activity.resources.getLayout(R.layout.notification_card) != null)
        assertTrue(call(activity, "OfflineLedger", "counts", org.json.JSONObject().put("storeId", "s1")).getBoolean("success"))
    }
}
