package app.solrilin.ir

import android.content.Context

/**
 * Stores the device bearer token and the API origin that [NotificationWorker]
 * uses to poll the feed, together with the feed cursor.
 */
class NotificationStore(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(
        FILE,
        Context.MODE_PRIVATE,
    )

    /**
     * Blank stored values read as null, so isConfigured is false for them.
     */
    val token: String?
        get() = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

    val apiBase: String?
        get() = prefs.getString(KEY_API_BASE, null)?.takeIf { it.isNotBlank() }

    /** Feed cursor, sent as the `after` query parameter. */
    var cursor: String?
        get() = prefs.getString(KEY_CURSOR, null)?.takeIf { it.isNotBlank() }
        set(value) {
            prefs.edit().putString(KEY_CURSOR, value).apply()
        }

    /** Time of the last [save], in epoch milliseconds. */
    val registeredAt: Long
        get() = prefs.getLong(KEY_REGISTERED_AT, 0L)

    /** True when both the token and the API base are stored. */
    val isConfigured: Boolean
        get() = token != null && apiBase != null

    /**
     * Store the token and API base. The cursor is reset when the token changes.
     */
    fun save(token: String, apiBase: String) {
        // Compared before writing. A first save sees a null stored token and therefore also clears
        // the cursor.
        val tokenChanged = token != this.token
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_API_BASE, apiBase.trimEnd('/'))
            .putLong(KEY_REGISTERED_AT, System.currentTimeMillis())
            .apply()
        if (tokenChanged) cursor = null
    }

    fun clear() {
        // Removes token, API base, cursor and timestamp together.
        prefs.edit().clear().apply()
    }

    private companion object {
        const val FILE = "radif_native_notifications"
        const val KEY_TOKEN = "device_token"
        const val KEY_API_BASE = "api_base"
        const val KEY_CURSOR = "cursor"
        const val KEY_REGISTERED_AT = "registered_at"
    }
}
