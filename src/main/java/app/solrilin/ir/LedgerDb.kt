/*
 * Keeps an offline outbox of records, a key-value table and a capped audit log in one SQLite file
 * per sanitized store id. The companion caches one instance per id under synchronized access:
 * forStore creates or returns it, and close or deleteStore removes it. Writes are grouped in a
 * Commit and applied by commit in a single transaction, while reads turn cursor rows into
 * column-name maps through rowOf. Records move between statuses; recoverInterrupted puts rows
 * stuck in 'sending' back to 'pending', and pruneSynced deletes old 'synced' rows.
 */
package app.solrilin.ir

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.floor

/** ISO-8601 UTC time of the millisecond instant [ms] (now by default), e.g. 2026-01-02T03:04:05.678Z. */
fun isoUtc(ms: Long = System.currentTimeMillis()): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(ms))

/**
 * لجر آفلاین — یک فایل SQLite به ازای هر storeId.
 *
 * Commitها اتمیک اعمال می‌شوند؛ سطر‌های در حال ارسال بعد از کرش با recoverInterrupted برمی‌گردند.
 */
class LedgerDb private constructor(
    context: Context,
    val storeId: String,
    dbFile: String,
) : SQLiteOpenHelper(context.applicationContext, dbFile, null, VERSION) {

    data class Kv(val k: String, val v: String)

    /** دستهٔ نوشتارها که در یک تراکنش اعمال می‌شود. */
    class Commit(
        val inserts: List<Map<String, Any?>> = emptyList(),
        val patches: List<Pair<String, Map<String, Any?>>> = emptyList(),
        val puts: List<Kv> = emptyList(),
        val deletes: List<String> = emptyList(),
        val audit: Pair<String, String?>? = null, // event, detail
    )

    // onConfigure runs before onCreate and onOpen, so write-ahead logging is on before any schema
    // or data work.
    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(false)
        db.enableWriteAheadLogging()
    }

    override fun onOpen(db: SQLiteDatabase) {
        // This runs on each open, so every commit waits for a full disk sync before returning.
        db.execSQL("PRAGMA synchronous=FULL")
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE kv(k TEXT PRIMARY KEY, v TEXT NOT NULL)")
        db.execSQL(
            """CREATE TABLE outbox(
                client_id TEXT PRIMARY KEY, seq INTEGER NOT NULL, type TEXT NOT NULL, payload TEXT NOT NULL,
                status TEXT NOT NULL, attempts INTEGER NOT NULL DEFAULT 0, next_try_at INTEGER NOT NULL DEFAULT 0,
                last_error TEXT, error_code TEXT, review TEXT, review_ack INTEGER NOT NULL DEFAULT 0,
                local_number TEXT, total INTEGER NOT NULL DEFAULT 0, created_at TEXT NOT NULL,
                synced_at TEXT, server_ref TEXT)"""
        )
        // This index matches the status and next_try_at filter in due(), and outbox_seq serves the
        // ORDER BY seq used by the reads.
        db.execSQL("CREATE INDEX outbox_due ON outbox(status, next_try_at)")
        db.execSQL("CREATE INDEX outbox_seq ON outbox(seq)")
        // AUTOINCREMENT ids only grow, so the trim in commit can keep the newest rows by comparing
        // ids.
        db.execSQL("CREATE TABLE audit(id INTEGER PRIMARY KEY AUTOINCREMENT, at TEXT NOT NULL, event TEXT NOT NULL, detail TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /** همهٔ نوشتارها در یک تراکنش. */
    fun commit(c: Commit) {
        val db = writableDatabase
        db.beginTransaction()
        // Steps run in a fixed order: inserts before patches, so a patch can target a row inserted
        // in the same Commit; puts before deletes, so a key that is both put and deleted ends up
        // absent. Any exception skips setTransactionSuccessful, and endTransaction then rolls back
        // the whole Commit. That includes a require failure or a duplicate client_id.
        try {
            for (row in c.inserts) insertRow(db, row)
            for ((cid, set) in c.patches) patchRow(db, cid, set)
            for (kv in c.puts) db.execSQL(
                "INSERT OR REPLACE INTO kv(k,v) VALUES(?,?)", arrayOf<Any?>(kv.k, kv.v)
            )
            for (k in c.deletes) db.execSQL("DELETE FROM kv WHERE k=?", arrayOf<Any?>(k))
            c.audit?.let { (event, detail) ->
                val at = isoUtc()
                db.execSQL("INSERT INTO audit(at,event,detail) VALUES(?,?,?)", arrayOf<Any?>(at, event, detail))
                // audit به حدود ۵۰۰۰ سطر آخر محدود می‌شود
                db.execSQL("DELETE FROM audit WHERE id < (SELECT max(id) - 5000 FROM audit)")
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** درج کامل: ستون بر اساس کلیدهای row؛ ستون ناشناخته = خطا (نه نادیده). */
    private fun insertRow(db: SQLiteDatabase, row: Map<String, Any?>) {
        val cols = row.keys.toList()
        // Keys are placed in the SQL text, so only known column names pass. An empty map is
        // rejected because it would give an INSERT with no columns.
        require(cols.isNotEmpty() && cols.all { it in OUTBOX_COLS }) {
            "ستون نامعتبر در outbox: $cols"
        }
        // For keys client_id and seq this builds INSERT INTO outbox(client_id,seq) VALUES(?,?),
        // with values bound in the same key order.
        val sql = "INSERT INTO outbox(${cols.joinToString(",")}) VALUES(${cols.joinToString(",") { "?" }})"
        db.execSQL(sql, cols.map { sqlValue(row[it]) }.toTypedArray())
    }

    /** پچ partial: فقط کلیدهای داده‌شده؛ همواره روی client_id. */
    private fun patchRow(db: SQLiteDatabase, clientId: String, set: Map<String, Any?>) {
        val cols = set.keys.toList()
        // Identity columns cannot be patched. A clientId with no row matches nothing and raises no
        // error.
        require(cols.isNotEmpty() && cols.all { it in PATCHABLE_COLS }) {
            "ستون غیرقابل‌تغییر: $cols"
        }
        // For keys status and attempts this gives UPDATE outbox SET status=?,attempts=? WHERE
        // client_id=?, so clientId is appended as the last argument.
        val sql = "UPDATE outbox SET ${cols.joinToString(",") { "$it=?" }} WHERE client_id=?"
        val args = cols.map { sqlValue(set[it]) } + clientId
        db.execSQL(sql, args.toTypedArray())
    }

    // Booleans become 1 or 0 and Int becomes Long. A whole Double below 9e15 in magnitude becomes
    // Long, so 1500.0 is stored as 1500, while 12.5 stays a Double.
    private fun sqlValue(v: Any?): Any? = when (v) {
        null -> null
        is Boolean -> if (v) 1L else 0L
        is Int -> v.toLong()
        is Double -> if (v == floor(v) && abs(v) < 9e15) v.toLong() else v
        else -> v
    }

    /** همهٔ رکوردهای outbox به ترتیب seq. */
    fun allOutbox(): List<Map<String, Any?>> {
        val out = ArrayList<Map<String, Any?>>()
        readableDatabase.rawQuery("SELECT * FROM outbox ORDER BY seq", null).use { cur ->
            while (cur.moveToNext()) out.add(rowOf(cur))
        }
        return out
    }

    /** نامزدهای موعد یک نوع، به ترتیب seq. */
    fun due(type: String, limit: Int, nowMs: Long): List<Map<String, Any?>> {
        val out = ArrayList<Map<String, Any?>>()
        // rawQuery binds only strings, so the timestamp and the limit are passed as text.
        readableDatabase.rawQuery(
            "SELECT * FROM outbox WHERE type=? AND status='pending' AND next_try_at<=? ORDER BY seq LIMIT ?",
            arrayOf(type, nowMs.toString(), limit.toString())
        ).use { cur ->
            while (cur.moveToNext()) out.add(rowOf(cur))
        }
        return out
    }

    // Returns null when the key is absent.
    fun kvGet(key: String): String? = readableDatabase.rawQuery(
        "SELECT v FROM kv WHERE k=?", arrayOf(key)
    ).use { cur -> if (cur.moveToFirst()) cur.getString(0) else null }

    fun allKv(): List<Kv> {
        val out = ArrayList<Kv>()
        readableDatabase.rawQuery("SELECT k,v FROM kv", null).use { cur ->
            while (cur.moveToNext()) out.add(Kv(cur.getString(0), cur.getString(1)))
        }
        return out
    }

    /** شمار رکوردهای sale.create به تفکیک status. */
    fun counts(): Map<String, Int> {
        // All four statuses are preset to zero so each key is present even with no rows. Any other
        // status found in the table is added after them.
        val out = linkedMapOf("pending" to 0, "sending" to 0, "synced" to 0, "parked" to 0)
        val q = "SELECT status, count(*) FROM outbox WHERE type='sale.create' GROUP BY status"
        readableDatabase.rawQuery(q, null).use { cur ->
            while (cur.moveToNext()) out[cur.getString(0)] = cur.getInt(1)
        }
        return out
    }

    /** حذف سطرهای synced قدیمی‌تر از beforeIso. */
    fun pruneSynced(beforeIso: String): Int =
        writableDatabase.delete("outbox", "status='synced' AND synced_at < ?", arrayOf(beforeIso))

    /** سینک ناقص: سطر‌های sending (کرش وسط ارسال) → pending فوری. */
    fun recoverInterrupted(): Int {
        val values = ContentValues().apply {
            put("status", "pending")
            // next_try_at 0 makes the reset rows due at once for due(), whatever nowMs is passed.
            // The method returns how many rows were reset.
            put("next_try_at", 0L)
        }
        return writableDatabase.update("outbox", values, "status='sending'", null)
    }

    /** بررسی یکپارچگی با PRAGMA quick_check. */
    fun integrityOk(): Boolean = readableDatabase.rawQuery(
        "PRAGMA quick_check", null
    ).use { it.moveToFirst() && it.getString(0) == "ok" }

    private fun rowOf(cur: Cursor): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        for (i in 0 until cur.columnCount) {
            // The type is taken from each cell's stored value, not from the column declaration, so
            // booleans written through sqlValue read back as 0L or 1L.
            out[cur.getColumnName(i)] = when (cur.getType(i)) {
                Cursor.FIELD_TYPE_NULL -> null
                Cursor.FIELD_TYPE_INTEGER -> cur.getLong(i)
                Cursor.FIELD_TYPE_FLOAT -> cur.getDouble(i)
                else -> cur.getString(i)
            }
        }
        return out
    }

    companion object {
        const val VERSION = 1
        private val OUTBOX_COLS = setOf(
            "client_id", "seq", "type", "payload", "status", "attempts", "next_try_at",
            "last_error", "error_code", "review", "review_ack", "local_number", "total",
            "created_at", "synced_at", "server_ref"
        )
        private val PATCHABLE_COLS = OUTBOX_COLS - setOf("client_id", "seq", "type", "payload", "created_at")

        private val open = java.util.HashMap<String, LedgerDb>()

        /**
         * For example, "shop #1" becomes "shop__1", and the result is cut to 64 characters.
         * Different ids that sanitize to the same string share one instance and one file.
         */
        fun safeStoreId(storeId: String): String =
            storeId.replace(Regex("[^A-Za-z0-9_-]"), "_").take(64)

        /** یک نمونه به ازای هر store تا close/deleteStore. */
        @Synchronized
        fun forStore(context: Context, storeId: String): LedgerDb {
            val sid = safeStoreId(storeId)
            // Only an empty storeId fails here, because replacement keeps the length and take(64)
            // of a non-empty string is non-empty.
            require(sid.isNotEmpty()) { "storeId خالی" }
            return open.getOrPut(sid) { LedgerDb(context, sid, "radif_offline_$sid.db") }
        }

        @Synchronized
        fun close(storeId: String) {
            // Closing an id that is not open does nothing.
            open.remove(safeStoreId(storeId))?.close()
        }

        /** بستن نمونهٔ باز و حذف فایل پایگاه داده. */
        @Synchronized
        fun deleteStore(context: Context, storeId: String): Boolean {
            val sid = safeStoreId(storeId)
            // The cached instance is closed before the file is deleted. deleteDatabase returns
            // false when there is no file to remove.
            open.remove(sid)?.close()
            return context.applicationContext.deleteDatabase("radif_offline_$sid.db")
        }

        /**
         * This only builds the file path; it neither opens nor creates the database.
         */
        fun dbFile(context: Context, storeId: String): File =
            context.applicationContext.getDatabasePath("radif_offline_${safeStoreId(storeId)}.db")
    }
}
