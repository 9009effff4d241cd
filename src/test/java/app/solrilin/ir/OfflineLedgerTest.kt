/*
 * Drives the OfflineLedger and OfflineShell plugins through MainActivity, and OfflineSyncWorker
 * through WorkManager's test support, against per-store ledger databases and a ShopServer that
 * accepts only tokens added to it. The page writes with commit, which applies inserts, patches,
 * puts, deletes and an audit entry as one unit: a single bad row rejects all of it. The page reads
 * back with open and counts. Stopping MainActivity enqueues the unique work radif-offline-sync
 * only while the shell is enabled and a sale is pending. The worker then uploads sales before
 * customers and posts a notification with the outcome.
 */
package app.solrilin.ir

import android.Manifest
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.ShopServer

class OfflineLedgerTest : AppTest() {
    /**
     * At 24 characters, this token passes setSyncCredential's length check, unlike "short".
     */
    private val token = "tok-0123456789abcdefghij"

    /**
     * OfflineShell keeps its enabled flag across tests, so each test ends with it turned off.
     */
    @After fun shellOff() = OfflineShell.setEnabled(false)

    private fun ok(a: MainActivity, plugin: String, method: String, o: JSONObject = JSONObject()): JSONObject =
        call(a, plugin, method, o).also { assertTrue(it.toString(), it.getBoolean("success")) }.optJSONObject("data") ?: JSONObject()

    private fun errorCode(a: MainActivity, method: String, o: JSONObject) =
        call(a, "OfflineLedger", method, o).also { assertFalse(it.getBoolean("success")) }.getJSONObject("error").getString("code")

    /**
     * A pending outbox row whose payload is a JSON string. created_at comes from isoUtc(0), which
     * open reads back as 1970-01-01T00:00:00.000Z.
     */
    private fun row(id: String, seq: Int, type: String = "sale.create") = JSONObject().put("client_id", id).put("seq", seq)
        .put("type", type).put("payload", JSONObject().put("client_id", id).put("total", 1200).toString())
        .put("status", "pending").put("total", 1200.0).put("created_at", isoUtc(0))

    private fun commit(a: MainActivity, store: String, vararg rows: JSONObject) =
        ok(a, "OfflineLedger", "commit", JSONObject().put("storeId", store).put("inserts", JSONArray(rows.toList())))

    private fun counts(a: MainActivity, store: String) = ok(a, "OfflineLedger", "counts", JSONObject().put("storeId", store))

    @Test
    fun commitIsReadBackByOpenAndAnUnknownColumnRejectsTheWholeCommit() {
        val a = launch().get()
        // A single commit uses every part. The put and delete of tmp leave only meta:device_id in
        // kv, and the patch sets review_ack and local_number on a1.
        ok(a, "OfflineLedger", "commit", JSONObject().put("storeId", "st1").put("inserts", JSONArray().put(row("a1", 1)))
            .put("patches", JSONArray().put(JSONObject().put("client_id", "a1").put("set", JSONObject().put("review_ack", true).put("local_number", "L-1"))))
            .put("puts", JSONArray().put(JSONObject().put("k", "meta:device_id").put("v", "dev-1")).put(JSONObject().put("k", "tmp").put("v", "x")))
            .put("deletes", JSONArray().put("tmp")).put("audit", JSONObject().put("event", "sale.create").put("detail", JSONObject().put("n", 1))))
        // Row a3 carries an unknown column, so the commit fails and a2 is not stored either; open
        // still lists only one row.
        assertEquals("COMMIT_FAILED", errorCode(a, "commit", JSONObject().put("storeId", "st1")
            .put("inserts", JSONArray().put(row("a2", 2)).put(row("a3", 3).put("bogus", 1)))))
        // A store id of only blanks counts as missing.
        assertEquals("NO_STORE", errorCode(a, "open", JSONObject().put("storeId", " ")))
        val open = ok(a, "OfflineLedger", "open", JSONObject().put("storeId", "st1"))
        assertEquals("""[{"k":"meta:device_id","v":"dev-1"}]""", open.getJSONArray("kv").toString())
        val outbox = open.getJSONArray("outbox")
        assertEquals(1, outbox.length())
        val r = outbox.getJSONObject(0)
        // review_ack reads back as 1 and total as the integer 1200, stored from 1200.0. attempts
        // defaults to 0 and last_error is null.
        assertEquals(listOf<Any?>("a1", 1, "L-1", 1200, 0, "1970-01-01T00:00:00.000Z", true),
            listOf(r.get("client_id"), r.get("review_ack"), r.get("local_number"), r.get("total"), r.get("attempts"), r.get("created_at"), r.isNull("last_error")))
        assertEquals(1, counts(a, "st1").getInt("pending"))
        // Leaves a1 in sending, as an upload cut off midway would; recoverInterrupted then reports
        // that one row.
        ok(a, "OfflineLedger", "commit", JSONObject().put("storeId", "st1").put("patches", JSONArray().put(JSONObject().put("client_id", "a1")
            .put("set", JSONObject().put("status", "sending")))))
        assertEquals(1, ok(a, "OfflineLedger", "recoverInterrupted", JSONObject().put("storeId", "st1")).getInt("recovered"))
        assertTrue(ok(a, "OfflineLedger", "integrity", JSONObject().put("storeId", "st1")).getBoolean("ok"))
    }

    @Test
    fun wipeIsRefusedWhileSalesAreUnsyncedUnlessForced() {
        val a = launch().get()
        commit(a, "st2", row("a1", 1))
        // A pending sale blocks a plain wipe and leaves the data in place.
        assertEquals("UNSYNCED_SALES", errorCode(a, "wipe", JSONObject().put("storeId", "st2")))
        assertEquals(1, counts(a, "st2").getInt("pending"))
        assertTrue(ok(a, "OfflineLedger", "wipe", JSONObject().put("storeId", "st2").put("force", true)).getBoolean("deleted"))
        assertFalse(LedgerDb.dbFile(app, "st2").exists())
        // counts still succeeds on a wiped store and reports zero pending.
        assertEquals(0, counts(a, "st2").getInt("pending"))
    }

    @Test
    fun syncCredentialIsStoredEncryptedAndReported() {
        val a = launch().get()
        // A token under the length limit is refused, and so is a base URL that is not HTTP.
        assertEquals("BAD_ARGS", errorCode(a, "setSyncCredential", JSONObject().put("token", "short").put("apiBase", "http://127.0.0.1:1")))
        assertEquals("BAD_ARGS", errorCode(a, "setSyncCredential", JSONObject().put("token", token).put("apiBase", "ftp://127.0.0.1")))
        assertFalse(ok(a, "OfflineLedger", "syncCredentialInfo").getBoolean("configured"))
        val before = System.currentTimeMillis()
        // Surrounding spaces are trimmed, so the stored token equals token.
        ok(a, "OfflineLedger", "setSyncCredential", JSONObject().put("token", " $token ").put("apiBase", "http://127.0.0.1:1"))
        val info = ok(a, "OfflineLedger", "syncCredentialInfo")
        assertTrue(info.getBoolean("configured") && info.getLong("savedAt") >= before)
        // None of the stored preference values, joined together, may contain the token in plain
        // text.
        val stored = app.getSharedPreferences("radif_offline_sync_cred", 0).all.values.joinToString()
        assertFalse(stored, stored.contains(token))
        assertEquals(token to "http://127.0.0.1:1", SyncCredentials(app).let { it.token to it.apiBase })
        ok(a, "OfflineLedger", "clearSyncCredential")
        assertFalse(ok(a, "OfflineLedger", "syncCredentialInfo").getBoolean("configured"))
    }

    /** The page's calls, then MainActivity going to the background: WorkManager runs the worker against the server. */
    @Test
    fun goingToTheBackgroundSyncsPendingSalesThenCustomers() {
        // The server knows this token, so the worker's uploads are accepted.
        val srv = ShopServer.start(0).also { server = it; it.addToken(token) }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val ctl = launch()
        val a = ctl.get()
        ok(a, "OfflineShell", "configure", JSONObject().put("enabled", true))
        // The active store decides which ledger the background sync reads.
        ok(a, "OfflineLedger", "setActive", JSONObject().put("active", JSONObject().put("storeId", "st3").put("name", "Shop")))
        assertEquals("st3", ok(a, "OfflineLedger", "getActive").getJSONObject("active").getString("storeId"))
        ok(a, "OfflineLedger", "setSyncCredential", JSONObject().put("token", token).put("apiBase", srv.baseUrl()))
        commit(a, "st3", row("a1", 1), row("a2", 2), row("c1", 3, "customer.create"))
        // Stopping with the shell on and sales pending enqueues exactly one unique sync run, which
        // waits on its constraints.
        ctl.pause().stop()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("radif-offline-sync").get().single()
        // Meeting the constraints lets the test driver run the worker to completion.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!.state)
        assertEquals(setOf("a1", "a2"), srv.sales().keys)
        assertEquals(setOf("c1"), srv.customers().keys)
        // Both sales go up in one request, before the one for customers.
        assertEquals(listOf("POST /offline/device/sync", "POST /offline/device/customers/sync"),
            srv.requestLog().filter { it.startsWith("POST") })
        val c = counts(a, "st3")
        // Three rows end up synced, but counts reports 2, so the customer row is not among these
        // counted statuses.
        assertEquals(listOf(0, 0, 2, 0), listOf("pending", "sending", "synced", "parked").map { c.getInt(it) })
        val outbox = ok(a, "OfflineLedger", "open", JSONObject().put("storeId", "st3")).getJSONArray("outbox")
        // server_ref holds the server's JSON answer for the sale, and the first sale gets invoice
        // 1001.
        assertEquals(1001, JSONObject(outbox.getJSONObject(0).getString("server_ref")).getInt("invoice_id"))
        assertEquals("synced", outbox.getJSONObject(2).getString("status"))
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // A single notification, whose title carries the number of sales synced.
        assertEquals("2 فروش آفلاین ثبت شد", shadowOf(n).contentTitle)
    }

    @Test
    fun nothingIsScheduledWhenNoSaleWaitsOrTheShellIsOff() {
        val ctl = launch()
        val a = ctl.get()
        ok(a, "OfflineLedger", "setActive", JSONObject().put("active", JSONObject().put("storeId", "st4")))
        commit(a, "st4", row("a1", 1))
        ctl.pause().stop()
        // The shell is off by default, so stopping schedules nothing even with a pending sale.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("radif-offline-sync").get().isEmpty())
        ctl.restart()
        ok(a, "OfflineShell", "configure", JSONObject().put("enabled", true))
        // With the shell on, the only sale is marked synced, so the next stop still has nothing to
        // send.
        ok(a, "OfflineLedger", "commit", JSONObject().put("storeId", "st4").put("patches", JSONArray().put(JSONObject().put("client_id", "a1")
            .put("set", JSONObject().put("status", "synced")))))
        ctl.stop()
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("radif-offline-sync").get().isEmpty())
    }

    /** The worker as WorkManager runs it: a 401 clears the credentials; a rejected sale is parked and noted. */
    @Test
    fun workerClearsCredentialsOn401AndParksARejectedSale() {
        val srv = ShopServer.start(0).also { server = it }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // No activity runs, so the shell is initialised by hand and the app is marked as in the
        // background.
        OfflineShell.init(app); OfflineShell.setEnabled(true); AppState.inForeground = false  // no activity is started
        // Writes the active store straight into the ledger's preferences, without going through
        // setActive.
        app.getSharedPreferences("radif_offline_ledger", 0).edit().putString("active", """{"storeId":"st5"}""").commit()
        val db = LedgerDb.forStore(app, "st5")
        db.commit(LedgerDb.Commit(inserts = listOf("b1", "b2").mapIndexed { i, id ->
            mapOf("client_id" to id, "seq" to i, "type" to "sale.create", "payload" to """{"client_id":"$id"}""",
                "status" to "pending", "created_at" to isoUtc())
        }))
        // Builds and runs a fresh worker on each call and blocks until it finishes.
        val worker = { TestListenableWorkerBuilder.from(app, OfflineSyncWorker::class.java).build().startWork().get() }
        SyncCredentials(app).save(token, srv.baseUrl())
        // The server does not know the token yet, so the upload gets a 401. The worker still
        // returns success, clears the stored token and leaves both sales pending.
        assertEquals(ListenableWorker.Result.success(), worker())
        assertNull(SyncCredentials(app).token)
        assertEquals(2, db.counts()["pending"])
        // The token is now accepted, and the server refuses the next upload of b2 with
        // OUT_OF_STOCK.
        srv.addToken(token); srv.rejectNext("b2", "OUT_OF_STOCK")
        SyncCredentials(app).save(token, srv.baseUrl())
        assertEquals(ListenableWorker.Result.success(), worker())
        assertEquals(mapOf("pending" to 0, "sending" to 0, "synced" to 1, "parked" to 1), db.counts())
        // The refused row keeps the server's code in error_code. Rows were inserted as b1 then b2,
        // so index 1 is b2.
        assertEquals("OUT_OF_STOCK", db.allOutbox()[1]["error_code"])
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification text reports one synced sale and one that needs review.
        assertEquals("1 فروش ثبت شد؛ 1 مورد نیاز به بررسی دارد.", shadowOf(n).contentText)
    }
}
