package app.solrilin.ir

import android.content.Context
import android.content.SharedPreferences

/**
 * The native offline sync's bearer token, encrypted at rest with [SecretBox],
 * plus the API base it is sent to, stored in a private SharedPreferences file.
 */
class SyncCredentials(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "radif_offline_sync_cred", Context.MODE_PRIVATE,
    )

    val isConfigured: Boolean get() = token != null && apiBase != null

    val token: String?
        get() = prefs.getString(K_TOKEN, null)?.let { SecretBox.decrypt(it) }?.takeIf { it.isNotBlank() }

    val apiBase: String?
        get() = prefs.getString(K_API, null)?.takeIf { it.isNotBlank() }

    val savedAt: Long
        get() = prefs.getLong(K_AT, 0L)

    fun save(token: String, apiBase: String) {
        prefs.edit()
            .putString(K_TOKEN, SecretBox.encrypt(token))
            .putString(K_API, apiBase.trimEnd('/'))
            .putLong(K_AT, System.currentTimeMillis())
            .apply()
    }

    fun clear() { prefs.edit().clear().apply() }

    private companion object {
        const val K_TOKEN = "token_enc"
        const val K_API = "api_base"
        const val K_AT = "saved_at"
    }
}
