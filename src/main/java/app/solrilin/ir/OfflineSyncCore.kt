/*
 * Uploads locally queued sale and customer rows from LedgerDb to the device sync endpoints and
 * writes each row's new status back through db.commit. run first resets the counters and calls
 * recoverInterrupted. It then drains sales in batches and drains customers only if sales ended
 * with no retry, pause or stop request. Each batch is marked sending before its POST, then moved
 * to synced, parked or back to pending. The same handlers set the retry and paused fields that end
 * both loops, and every helper shares these instance fields.
 */
package app.solrilin.ir

import org.json.JSONArray
import org.json.JSONObject

/**
 * هستهٔ همگام‌سازی فروش‌ها و مشتری‌های آفلاین.
 *
 *  - ترتیب: فروش → مشتری
 *  - 422 = پارک؛ دسته‌های چندتایی تک‌به‌تک فرستاده می‌شوند
 *  - شبکه = یک بار تکرار همان بدنه؛ خطای HTTP = backoff نمایی با jitter
 *  - 401/402/403 = توقف با علت
 *  - ردیف‌های sending پس از مرگ برنامه با recoverInterrupted بازیابی می‌شوند
 */
class OfflineSyncCore(
    private val db: LedgerDb,
    private val http: SyncHttp,
    private val appVersion: String,
    private val now: () -> Long = System::currentTimeMillis,
    private val random: () -> Double = { Math.random() },
) {
    // parked counts only sales parked through park, and lastStatus and lastNote come only from
    // sale batch POSTs, so customer results never change any of these fields.
    data class Outcome(
        val synced: Int,
        val review: Int,
        val parked: Int,
        val retry: Boolean,
        val paused: String?,
        val lastStatus: Int = 0,
        val lastNote: String? = null,
    )

    // These fields accumulate across both drains, but only markSynced and park increment them, so
    // synced customers are not counted.
    private var synced = 0
    private var review = 0
    private var parked = 0
    // Set by retryLater and by network failures in stopOnStatus; once true, each drain loop breaks
    // and the customer pass is skipped.
    private var retry = false
    // Holds AUTH_REQUIRED, SUBSCRIPTION_EXPIRED or FORBIDDEN after a 401, 402 or 403, and stays
    // null otherwise.
    private var paused: String? = null
    private var lastStatus = 0
    private var lastNote: String? = null

    fun run(shouldStop: () -> Boolean = { false }): Outcome {
        // Reset is needed because the fields outlive a call and would otherwise add onto the
        // previous run.
        synced = 0; review = 0; parked = 0; retry = false; paused = null
        lastStatus = 0; lastNote = null
        db.recoverInterrupted()
        drainSales(shouldStop)
        // shouldStop is checked again here so that a stop requested during the sales pass also
        // skips customers.
        if (paused == null && !retry && !shouldStop()) drainCustomers(shouldStop)
        return Outcome(synced, review, parked, retry, paused, lastStatus, lastNote)
    }

    private fun deviceId() = db.kvGet("meta:device_id") ?: "unknown"

    private fun body(items: List<String>): String {
        val arr = JSONArray()
        for (p in items) arr.put(JSONObject(p))
        return JSONObject()
            .put("device_id", deviceId())
            .put("schema_version", SCHEMA_VERSION)
            .put("app_version", appVersion)
            .put("items", arr)
            .toString()
    }

    // Builds the client_id-to-fields pair that LedgerDb.Commit takes as one row update.
    private fun patch(id: String, vararg kv: Pair<String, Any?>): Pair<String, Map<String, Any?>> =
        id to mapOf(*kv)

    private fun backoff(attempts: Int): Long {
        // The shift is capped at 8 and the result at BACKOFF_MAX_MS. For attempts 1 the base is 4
        // 000 ms, giving 3 200–4 800 ms after jitter. From attempts 8 on the base is 300 000, so
        // the jittered delay falls between 240 000 and 360 000 ms.
        val base = minOf(BACKOFF_MAX_MS, BACKOFF_BASE_MS * (1L shl minOf(attempts, 8)))
        return (base * (0.8 + random() * 0.4)).toLong()
    }

    private fun markSending(rows: List<Map<String, Any?>>) {
        db.commit(LedgerDb.Commit(patches = rows.map {
            // attempts is raised here at send time, so a crash mid-request still leaves the
            // attempt counted.
            patch(it["client_id"] as String, "status" to "sending", "attempts" to ((it["attempts"] as Long) + 1))
        }))
    }

    /** بازگرداندن به pending بدون افزایش attempt */
    private fun release(rows: List<Map<String, Any?>>) {
        db.commit(LedgerDb.Commit(patches = rows.map {
            // Writes back the attempts value read before markSending, which undoes its increment.
            patch(it["client_id"] as String, "status" to "pending", "attempts" to it["attempts"])
        }))
    }

    private fun retryLater(rows: List<Map<String, Any?>>, message: String, code: String) {
        db.commit(LedgerDb.Commit(patches = rows.map {
            // next equals the value markSending already stored. For a row read with attempts 0,
            // next is 1 and next_try_at is now plus about 4 000 ms.
            val next = ((it["attempts"] as Long) + 1).toInt()
            patch(it["client_id"] as String, "status" to "pending", "attempts" to next.toLong(),
                "next_try_at" to (now() + backoff(next)), "last_error" to message, "error_code" to code)
        }))
        retry = true
    }

    private fun park(id: String, message: String?, code: String?) {
        db.commit(LedgerDb.Commit(
            patches = listOf(patch(id, "status" to "parked", "last_error" to message, "error_code" to code)),
            audit = "sale.parked" to JSONObject().put("client_id", id).put("code", code).toString()))
        parked++
    }

    // Returns true when the caller must stop. A network failure releases the rows without setting
    // next_try_at or error fields, and any other status is left for the caller.
    private fun stopOnStatus(res: HttpResult, rows: List<Map<String, Any?>>): Boolean {
        if (res.network) { release(rows); retry = true; return true }
        when (res.status) {
            401 -> { release(rows); paused = "AUTH_REQUIRED"; return true }
            402 -> { release(rows); paused = "SUBSCRIPTION_EXPIRED"; return true }
            403 -> { release(rows); paused = "FORBIDDEN"; return true }
        }
        return false
    }

    /*──────────────────── فروش‌ها ────────────────────*/

    private fun drainSales(shouldStop: () -> Boolean) {
        // Bounds one run to 50 rounds of up to 20 rows, at most 1 000 sales.
        for (round in 0 until MAX_ROUNDS) {
            if (shouldStop()) break
            val due = db.due("sale.create", BATCH, now())
            if (due.isEmpty()) break
            markSending(due)
            var res = http.post("/offline/device/sync", body(due.map { it["payload"] as String }))
            if (res.network) res = http.post("/offline/device/sync", body(due.map { it["payload"] as String }))
            lastStatus = res.status
            // Only the first 160 characters of the response body are kept as the note.
            lastNote = if (res.network) "network" else res.body?.take(160)
            if (stopOnStatus(res, due)) break
            when {
                // A 422 for several items is retried per item so that one invalid sale does not
                // park the rest of the batch.
                res.status == 422 -> if (due.size == 1) park(due[0]["client_id"] as String, "ورودی نامعتبر", "VALIDATION")
                                     else { sendOneByOne(due); if (retry || paused != null) break }
                // Any other non-2xx status schedules the whole batch and ends the sales pass.
                res.status !in 200..299 -> { retryLater(due, "HTTP ${res.status}", "HTTP"); break }
                else -> { applyResults(due, res.body); if (retry) break }
            }
        }
    }

    // Unlike the batch path, there is no second attempt on a network failure. The loop keeps going
    // after a per-row retryLater, and drainSales then breaks because retry is set.
    private fun sendOneByOne(due: List<Map<String, Any?>>) {
        for ((i, row) in due.withIndex()) {
            val res = http.post("/offline/device/sync", body(listOf(row["payload"] as String)))
            // A stop releases this row and the rows not sent yet.
            if (stopOnStatus(res, due.drop(i))) break
            when {
                res.status == 422 -> park(row["client_id"] as String, "ورودی نامعتبر", "VALIDATION")
                res.status !in 200..299 -> retryLater(listOf(row), "HTTP ${res.status}", "HTTP")
                else -> applyResults(listOf(row), res.body)
            }
        }
    }

    private fun applyResults(rows: List<Map<String, Any?>>, raw: String?) {
        val results = try {
            // A null body becomes an empty string, which JSONObject rejects; the caught exception
            // yields null and the whole batch is rescheduled as BAD_RESPONSE.
            JSONObject(raw ?: "").optJSONObject("data")?.optJSONArray("results")
                ?: JSONObject(raw ?: "").optJSONArray("results")
        } catch (e: Exception) { null }
        if (results == null) {
            retryLater(rows, "پاسخ نامعتبر", "BAD_RESPONSE"); return
        }
        val seen = HashSet<Any?>()
        for (i in 0 until results.length()) {
            val r = results.getJSONObject(i)
            // optString yields an empty string when client_id is absent, and that value is what
            // gets recorded in seen.
            val id = r.optString("client_id")
            seen.add(id)
            // accepted, duplicate and needs_review all count as synced. Unknown statuses are
            // retried only when their id matches a sent row.
            when (r.optString("status")) {
                "accepted", "duplicate", "needs_review" -> markSynced(id, r)
                "rejected" -> park(id, r.optString("message", null), r.optString("error_code", null))
                else -> rows.firstOrNull { it["client_id"] == id }?.let {
                    retryLater(listOf(it), r.optString("message", "retry"), r.optString("error_code", null))
                }
            }
        }
        // ردیف‌های بی‌پاسخ: تلاش مجدد
        rows.filterNot { it["client_id"] in seen }.let {
            if (it.isNotEmpty()) retryLater(it, "بدون پاسخ", "MISSING_RESULT")
        }
    }

    private fun markSynced(id: String, r: JSONObject) {
        // review stays null unless review_reasons is a non-empty array.
        val reviewJson = r.optJSONArray("review_reasons")?.takeIf { it.length() > 0 }?.toString()
        // Absent invoice fields come back from opt as null, and org.json's put with null drops the
        // key, so server_ref holds only the identifiers the server returned.
        val ref = JSONObject()
            .put("invoice_id", r.opt("invoice_id")).put("invoice_code", r.opt("invoice_code"))
            .put("invoice_number", r.opt("invoice_number")).put("display_code", r.opt("display_code"))
            .put("status", r.optString("status")).toString()
        db.commit(LedgerDb.Commit(
            patches = listOf(patch(id, "status" to "synced", "synced_at" to isoUtc(now()),
                "last_error" to null, "error_code" to null, "review" to reviewJson, "server_ref" to ref)),
            audit = "sale.synced" to JSONObject().put("client_id", id)
                .put("status", r.optString("status")).toString()))
        // review is a subset of synced, counting only needs_review results.
        synced++; if (r.optString("status") == "needs_review") review++
    }

    /*──────────────────── مشتری‌های بی‌کد ────────────────────*/

    private fun drainCustomers(shouldStop: () -> Boolean) {
        // Bounds one run to 10 rounds of up to 50 rows, at most 500 customers.
        for (round in 0 until 10) {
            if (shouldStop()) break
            val due = db.due("customer.create", 50, now())
            if (due.isEmpty()) break
            markSending(due)
            val arr = JSONArray()
            for (r in due) arr.put(JSONObject(r["payload"] as String))
            // This body carries only items, without the device, schema and app version fields, and
            // there is no repeat on a network failure.
            val res = http.post("/offline/device/customers/sync", JSONObject().put("items", arr).toString())
            if (stopOnStatus(res, due)) break
            if (res.status !in 200..299) { retryLater(due, "HTTP ${res.status}", "HTTP"); break }
            // Only data.results is accepted here, whereas sales also accept a top-level results
            // array.
            val results = try { JSONObject(res.body ?: "").optJSONObject("data")?.optJSONArray("results") } catch (e: Exception) { null }
            if (results == null) { retryLater(due, "پاسخ نامعتبر", "BAD_RESPONSE"); break }
            val seen = HashSet<Any?>()
            for (i in 0 until results.length()) {
                val r = results.getJSONObject(i)
                val id = r.optString("client_id")
                seen.add(id)
                // created and exists both mark the row synced with the server's customer_id. No
                // counter or audit entry is written.
                if (r.optString("status") == "created" || r.optString("status") == "exists") {
                    db.commit(LedgerDb.Commit(patches = listOf(patch(id,
                        "status" to "synced", "synced_at" to isoUtc(now()), "last_error" to null,
                        "server_ref" to JSONObject().put("customer_id", r.opt("customer_id")).toString()))))
                } else {
                    // Every other status parks the row, using the server's error_code or
                    // CUSTOMER_REJECTED when none is given.
                    db.commit(LedgerDb.Commit(patches = listOf(patch(id,
                        "status" to "parked", "last_error" to "مشتری پذیرفته نشد",
                        "error_code" to r.optString("error_code", "CUSTOMER_REJECTED")))))
                }
            }
            // Rows the server did not mention in its results are rescheduled with backoff, not
            // left in sending.
            due.filterNot { it["client_id"] in seen }.let {
                if (it.isNotEmpty()) retryLater(it, "بدون پاسخ", "MISSING_RESULT")
            }
        }
    }

    companion object {
        const val SCHEMA_VERSION = 1
        const val BATCH = 20
        const val MAX_ROUNDS = 50
        const val BACKOFF_BASE_MS = 2_000L
        const val BACKOFF_MAX_MS = 300_000L
    }
}
