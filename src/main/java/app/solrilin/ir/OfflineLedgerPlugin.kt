/*
 * Exposes a per-store offline ledger to JavaScript as a Capacitor plugin. It also keeps the
 * active-store selection in shared preferences and manages background-sync credentials and
 * scheduling. Ledger methods first get a LedgerDb through ledger(), which already rejects the call
 * on failure, so they simply return. open sends all key/value pairs and outbox rows as JSON.
 * commit turns the JS arrays into row maps and passes them to LedgerDb in one Commit. rowToJson
 * and jsonToRow convert between Kotlin null and JSONObject.NULL in both directions.
 */
package app.solrilin.ir

import android.content.Context

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import org.json.JSONObject

/**
 * رابط بومی دفتر محلی آفلاین (Capacitor Plugin).
 * هر فروشگاه دفتر جداگانهٔ خود را دارد که با storeId انتخاب می‌شود.
 */
@CapacitorPlugin(name = "OfflineLedger")
class OfflineLedgerPlugin : Plugin() {

    /**
     * Lazy, so context is read only on first use; it holds the "active" selection as a JSON
     * string.
     */
    private val prefs by lazy {
        context.getSharedPreferences("radif_offline_ledger", Context.MODE_PRIVATE)
    }

    /**
     * Returns null only after rejecting the call, so each caller must stop with "?: return" and
     * not resolve it again. A storeId of "  " trims to empty and gets NO_STORE; an exception while
     * opening gets OPEN_FAILED.
     */
    private fun ledger(call: PluginCall): LedgerDb? {
        val sid = call.getString("storeId")?.trim().orEmpty()
        if (sid.isEmpty()) {
            call.reject("storeId الزامی است.", "NO_STORE")
            return null
        }
        return try {
            LedgerDb.forStore(context, sid)
        } catch (e: Exception) {
            call.reject(e.message ?: "باز کردن دفتر ناموفق بود.", "OPEN_FAILED")
            null
        }
    }

    @PluginMethod
    fun open(call: PluginCall) {
        val db = ledger(call) ?: return
        try {
            val kv = JSArray()
            // Each pair becomes an object of the form {k, v}.
            db.allKv().forEach { kv.put(JSObject().put("k", it.k).put("v", it.v)) }
            val ob = JSArray()
            db.allOutbox().forEach { ob.put(rowToJson(it)) }
            call.resolve(JSObject().put("kv", kv).put("outbox", ob))
        } catch (e: Exception) {
            call.reject(e.message ?: "خواندن دفتر ناموفق بود.", "READ_FAILED")
        }
    }

    @PluginMethod
    fun commit(call: PluginCall) {
        val db = ledger(call) ?: return
        try {
            // A missing array becomes an empty list. A commit may therefore send only some of
            // inserts, patches, puts and deletes. A malformed element throws inside this try and
            // is rejected as COMMIT_FAILED before db.commit runs.
            val inserts = call.getArray("inserts")?.let { a ->
                (0 until a.length()).map { jsonToRow(a.getJSONObject(it)) }
            }.orEmpty()
            val patches = call.getArray("patches")?.let { a ->
                (0 until a.length()).map {
                    val o = a.getJSONObject(it)
                    // Each patch needs a client_id string and a "set" object; the keys of "set"
                    // become the row map.
                    o.getString("client_id") to jsonToRow(o.getJSONObject("set"))
                }
            }.orEmpty()
            val puts = call.getArray("puts")?.let { a ->
                (0 until a.length()).map {
                    val o = a.getJSONObject(it)
                    LedgerDb.Kv(o.getString("k"), o.getString("v"))
                }
            }.orEmpty()
            val deletes = call.getArray("deletes")?.let { a ->
                (0 until a.length()).map { a.getString(it) }
            }.orEmpty()
            val audit = call.getObject("audit")?.let {
                // An audit object without an event string gives a null audit instead of an error.
                val event = it.getString("event") ?: return@let null
                // A detail that is absent or JSON null becomes null; any other detail is stored as
                // its toString, so an object detail becomes JSON text.
                val detail = if (it.has("detail") && !it.isNull("detail")) it.get("detail").toString() else null
                event to detail
            }

            db.commit(LedgerDb.Commit(inserts, patches, puts, deletes, audit))
            call.resolve(JSObject().put("ok", true))
        } catch (e: Exception) {
            call.reject(e.message ?: "ثبت در دفتر ناموفق بود.", "COMMIT_FAILED")
        }
    }

    @PluginMethod
    fun recoverInterrupted(call: PluginCall) {
        val db = ledger(call) ?: return
        call.resolve(JSObject().put("recovered", db.recoverInterrupted()))
    }

    @PluginMethod
    fun pruneSynced(call: PluginCall) {
        val db = ledger(call) ?: return
        // The beforeIso string is passed to pruneSynced unchanged; the reply carries whatever
        // count it returns as "removed".
        val before = call.getString("beforeIso") ?: return call.reject("beforeIso الزامی است.", "BAD_ARGS")
        call.resolve(JSObject().put("removed", db.pruneSynced(before)))
    }

    @PluginMethod
    fun counts(call: PluginCall) {
        val db = ledger(call) ?: return
        val o = JSObject()
        // Each count is narrowed to Int before it is put into the reply object.
        db.counts().forEach { (k, v) -> o.put(k, v.toInt()) }
        call.resolve(o)
    }

    @PluginMethod
    fun integrity(call: PluginCall) {
        val db = ledger(call) ?: return
        call.resolve(JSObject().put("ok", db.integrityOk()))
    }

    /**
     * پاک‌سازی دفتر یک فروشگاه.
     * اگر فروش ثبت‌شدهٔ همگام‌نشده داشته باشد رد می‌شود (force=false) تا داده از بین نرود.
     */
    @PluginMethod
    fun wipe(call: PluginCall) {
        // The store is resolved here rather than through ledger(). If the database file does not
        // exist, counting is skipped and deleteStore runs directly.
        val sid = call.getString("storeId")?.trim().orEmpty()
        if (sid.isEmpty()) return call.reject("storeId الزامی است.", "NO_STORE")
        if (LedgerDb.dbFile(context, sid).exists()) {
            val db = LedgerDb.forStore(context, sid)
            val c = db.counts()
            // For example, 2 pending and 1 parked give 3, so the wipe is rejected unless force is
            // true.
            val unsynced = (c["pending"] ?: 0) + (c["sending"] ?: 0) + (c["parked"] ?: 0)
            // The "== true" turns a nullable Boolean into a plain one.
            val force = call.getBoolean("force", false) == true
            if (unsynced > 0 && !force) {
                return call.reject("${unsynced} فروش همگام‌نشده وجود دارد.", "UNSYNCED_SALES")
            }
        }
        call.resolve(JSObject().put("deleted", LedgerDb.deleteStore(context, sid)))
    }

    @PluginMethod
    fun getActive(call: PluginCall) {
        val raw = prefs.getString("active", null)
        // The saved string is parsed back into an object; when nothing is saved, the reply has
        // JSON null.
        call.resolve(JSObject().put("active", if (raw == null) JSONObject.NULL else JSONObject(raw)))
    }

    @PluginMethod
    fun setActive(call: PluginCall) {
        val obj = call.getObject("active")
        // Only storeId is checked; the whole object is stored as given.
        val sid = obj?.optString("storeId", "")?.trim().orEmpty()
        if (obj == null || sid.isEmpty()) return call.reject("storeId الزامی است.", "BAD_ARGS")
        prefs.edit().putString("active", obj.toString()).apply()
        call.resolve()
    }

    @PluginMethod
    fun clearActive(call: PluginCall) {
        prefs.edit().remove("active").apply()
        call.resolve()
    }

    /**
     * توکن sync و آدرس API را برای سینک پس‌زمینه ذخیره می‌کند؛
     * میزبان باید در فهرست مجاز TrustedApi باشد.
     */
    @PluginMethod
    fun setSyncCredential(call: PluginCall) {
        val token = call.getString("token")?.trim().orEmpty()
        val apiBase = call.getString("apiBase")?.trim().orEmpty()
        // A token shorter than 20 characters after trimming is rejected, as is an apiBase that
        // TrustedApi does not allow.
        if (token.length < 20 || !TrustedApi.allowed(context, apiBase)) {
            return call.reject("اعتبارنامه یا میزبان نامعتبر است.", "BAD_ARGS")
        }
        SyncCredentials(context).save(token, apiBase)
        call.resolve()
    }

    @PluginMethod
    fun clearSyncCredential(call: PluginCall) {
        SyncCredentials(context).clear()
        // Clearing the credentials also cancels the scheduled background sync.
        OfflineSyncScheduler.cancel(context)
        call.resolve()
    }

    /** وجود اعتبارنامهٔ sync پس‌زمینه و زمان ذخیرهٔ آن. */
    @PluginMethod
    fun syncCredentialInfo(call: PluginCall) {
        val creds = SyncCredentials(context)
        call.resolve(
            JSObject()
                .put("configured", creds.isConfigured)
                .put("savedAt", creds.savedAt),
        )
    }

    /** زمان‌بندی سینک پس‌زمینه. */
    @PluginMethod
    fun scheduleSync(call: PluginCall) {
        OfflineSyncScheduler.schedule(context)
        call.resolve()
    }

    private fun rowToJson(r: Map<String, Any?>): JSObject {
        val o = JSObject()
        // Null values become JSONObject.NULL so their keys stay in the output.
        r.forEach { (k, v) -> o.put(k, v ?: JSONObject.NULL) }
        return o
    }

    private fun jsonToRow(o: JSONObject): Map<String, Any?> {
        val m = mutableMapOf<String, Any?>()
        val keys = o.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val v = o.opt(k)
            // JSON null is mapped back to Kotlin null; other values are kept as org.json returns
            // them.
            m[k] = if (v == JSONObject.NULL) null else v
        }
        return m
    }
}
