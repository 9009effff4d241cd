package app.solrilin.ir

import android.Manifest
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission

/**
 * Device registration for the notification feed: stores the device token and API base
 * ([NotificationStore]) so that [NotificationWorker] polls the feed and posts
 * [RadifNotifications] cards; hands notification taps to the page.
 * checkPermissions / requestPermissions (Capacitor's own) serve the "notifications" alias.
 */
@CapacitorPlugin(
  name = "NativeNotifications",
  permissions = [
    Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS])
  ]
)
class NativeNotificationsPlugin : Plugin() {

  @PluginMethod
  fun register(call: PluginCall) {
    val token = call.getString("token")?.trim().orEmpty()
    val apiBase = call.getString("apiBase")?.trim().orEmpty()
    if (token.isEmpty() || apiBase.isEmpty()) {
      call.reject("token and apiBase are required", "INVALID_ARGS")
      return
    }
    NotificationStore(context).save(token, apiBase)
    NotificationWorker.schedule(context)
    NotificationWorker.runOnce(context)
    call.resolve(statusObject())
  }

  @PluginMethod
  fun unregister(call: PluginCall) {
    NotificationStore(context).clear()
    NotificationWorker.cancel(context)
    call.resolve(statusObject())
  }

  @PluginMethod
  fun status(call: PluginCall) = call.resolve(statusObject())

  private fun statusObject(): JSObject {
    val store = NotificationStore(context)
    return JSObject()
      .put("configured", store.isConfigured)
      .put("registeredAt", store.registeredAt)
  }

  /** A notification's action URL, sent as a "tap" event; kept until the page listens. */
  fun dispatchTap(actionUrl: String) {
    notifyListeners("tap", JSObject().put("actionUrl", actionUrl), true)
  }
}
