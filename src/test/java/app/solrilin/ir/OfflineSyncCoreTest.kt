/*
 * Checks how OfflineSyncCore drains a per-store LedgerDb outbox against a scripted SyncHttp. It
 * covers splitting a rejected batch, retrying with backoff, and pausing on auth or subscription
 * errors. core() wraps a lambda that sees the posted client ids and returns an HttpResult, and it
 * records each path and id list in posts. The clock is a mutable field read through a lambda, so
 * tests move time forward by adding to it, and the jitter source always returns 0.5. Each test
 * seeds rows with ledger() and reads the results back column by column through col().
 */
package app.solrilin.ir

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** OfflineSyncCore's rules against a scripted server. */
class OfflineSyncCoreTest : AppTest() {
    /**
     * Fake time in milliseconds; tests advance it to make backed-off rows due.
     */
    private var clock = 1_000_000L
    /**
     * Every post in order, as a path and its client ids, across all cores built within one test.
     */
    private val posts = ArrayList<Pair<String, List<String>>>()

    /**
     * Seeds a fresh outbox for the store: ids starting with c become customer.create rows and the
     * rest sale.create, with seq taken from position and every row pending.
     */
    private fun ledger(store: String, vararg ids: String) = LedgerDb.forStore(app, store).apply {
        commit(LedgerDb.Commit(inserts = ids.mapIndexed { i, id ->
            mapOf("client_id" to id, "seq" to i, "type" to if (id.startsWith("c")) "customer.create" else "sale.create",
                "payload" to """{"client_id":"$id"}""", "status" to "pending", "created_at" to isoUtc())
        }))
    }

    /** [answer] gets the posted client ids and gives the reply. */
    private fun core(db: LedgerDb, answer: (List<String>) -> HttpResult) = OfflineSyncCore(db, object : SyncHttp {
        // Recovers the client ids from the body's items array, records them, and leaves the reply
        // to answer.
        override fun post(path: String, body: String): HttpResult {
            val items = JSONObject(body).getJSONArray("items")
            val ids = (0 until items.length()).map { items.getJSONObject(it).getString("client_id") }
            posts.add(path to ids)
            return answer(ids)
        }
    }, "test", { clock }, { 0.5 })

    /**
     * A 200 reply whose data.results gives each client id its status; invoice_id is always 7.
     */
    private fun results(vararg r: Pair<String, String>) = HttpResult(200, JSONObject().put("data", JSONObject().put("results",
        JSONArray(r.map { (id, s) -> JSONObject().put("client_id", id).put("status", s).put("invoice_id", 7) }))).toString(), false)

    /**
     * One column across all outbox rows, in the order allOutbox returns them.
     */
    private fun col(db: LedgerDb, c: String) = db.allOutbox().map { it[c] }

    @Test
    fun a422BatchIsSentOneByOneAndOnlyTheBadSaleIsParked() {
        val db = ledger("k1", "a1", "a2", "a3")
        // Any post of more than one item gets 422, so the core resends each sale alone; a2 still
        // gets 422 when sent alone.
        val out = core(db) { ids ->
            when {
                ids.size > 1 -> HttpResult(422, "{}", false)
                ids[0] == "a2" -> HttpResult(422, "{}", false)
                ids[0] == "a3" -> results("a3" to "needs_review")
                else -> results("a1" to "duplicate")
            }
        }.run()
        // The batch comes first, then one post per sale in order.
        assertEquals(listOf(listOf("a1", "a2", "a3"), listOf("a1"), listOf("a2"), listOf("a3")), posts.map { it.second })
        // duplicate and needs_review both leave the row synced, and needs_review is also counted
        // as review; only a2's single 422 parks it, with VALIDATION as its error code.
        assertEquals(listOf(2, 1, 1), listOf(out.synced, out.review, out.parked))
        assertEquals(listOf("synced", "parked", "synced"), col(db, "status"))
        assertEquals(listOf(null, "VALIDATION", null), col(db, "error_code"))
        val db2 = ledger("k1b", "b1", "b2")                    // a stop while split releases the rest and ends the run
        posts.clear()
        // The 403 on b1 alone stops the split: paused is FORBIDDEN, b2 is never posted, and only
        // the batch and b1 were sent.
        assertEquals("FORBIDDEN", core(db2) { if (it.size > 1) HttpResult(422, "{}", false) else HttpResult(403, "{}", false) }.run().paused)
        assertEquals(listOf("pending", "pending"), col(db2, "status"))
        assertEquals(2, posts.size)
    }

    @Test
    fun missingResultsHttpErrorsAndNetworkFailuresAreRetriedWithBackoff() {
        val db = ledger("k2", "a1", "a2", "c1")
        // Replies are used in order, one per post.
        val replies = ArrayDeque(listOf(results("a1" to "accepted"), results("c1" to "created"), HttpResult(0, null, true),
            HttpResult(0, null, true), HttpResult(503, "busy", false), results("a2" to "accepted")))
        val core = core(db) { replies.removeFirst() }
        assertEquals(true, core.run().retry)              // a2 got no result; customers wait
        // a1 and a2 each count one attempt from the batch; the customer row has not been posted
        // yet.
        assertEquals(listOf(1L, 1L, 0L), col(db, "attempts"))
        // a2 is backed off 4 000 ms from the clock at 1 000 000, which gives 1 004 000.
        assertEquals(listOf("MISSING_RESULT", 1_004_000L), listOf(col(db, "error_code")[1], col(db, "next_try_at")[1]))
        assertEquals(0, core.run().synced)                // a2 not due yet; customers go
        // Sales and customers go to separate endpoints.
        assertEquals(listOf("/offline/device/sync", "/offline/device/customers/sync"), posts.map { it.first })
        // The clock now equals a2's next_try_at, so a2 is due.
        clock += 4_000
        assertEquals(true, core.run().retry)              // network failure: resent once, then released
        assertEquals(4, posts.size)
        // Network failures leave the row pending and attempts still at 1.
        assertEquals(listOf("pending", 1L), listOf(col(db, "status")[1], col(db, "attempts")[1]))
        assertEquals(true, core.run().retry)              // HTTP 503: attempt counted, backoff doubled
        // The 503 counts a second attempt and doubles the wait to 8 000 ms: 1 004 000 + 8 000 = 1
        // 012 000.
        assertEquals(listOf(2L, 1_012_000L, "HTTP 503"), listOf("attempts", "next_try_at", "last_error").map { col(db, it)[1] })
        // The clock reaches 1 012 000, so a2 is due and accepted.
        clock += 8_000
        assertEquals(1, core.run().synced)
        assertEquals(listOf("synced", "synced", "synced"), col(db, "status"))
    }

    @Test
    fun authAndSubscriptionFailuresPauseAndReleaseTheSales() {
        // 401, 402 and 403 each map to their own pause cause, and none asks for a retry.
        for ((status, cause) in listOf(401 to "AUTH_REQUIRED", 402 to "SUBSCRIPTION_EXPIRED", 403 to "FORBIDDEN")) {
            val db = ledger("p$status", "a1", "c1")
            posts.clear()
            val out = core(db) { HttpResult(status, "{}", false) }.run()
            assertEquals(cause to false, out.paused to out.retry)
            // The first rejected post ends the run, so only one post is made.
            assertEquals(1, posts.size)
            // Rows are released untouched: still pending, with no attempt counted.
            assertEquals(listOf("pending" to 0L, "pending" to 0L), col(db, "status").zip(col(db, "attempts")))
        }
    }
}
