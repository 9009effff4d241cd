/*
 * Keeps at most one offline-sync job queued with WorkManager and decides whether one is needed.
 * scheduleIfPending reads the active store id from shared preferences and asks that store's ledger
 * for its counts. It enqueues through schedule only when entries are waiting, and cancel removes
 * the same job by name.
 */
package app.solrilin.ir

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Thin wrapper around WorkManager for the offline sync worker.
 */
object OfflineSyncScheduler {

    /**
     * Unique work name shared by schedule and cancel, so both act on one job.
     */
    private const val UNIQUE = "radif-offline-sync"

    /** The store whose DB the worker should drain, or null. */
    fun activeStoreId(context: Context): String? {
        val raw = context.getSharedPreferences("radif_offline_ledger", Context.MODE_PRIVATE)
            .getString("active", null) ?: return null
        // Malformed JSON or a missing or blank storeId yields null.
        return runCatching { JSONObject(raw).optString("storeId", "") }.getOrNull()?.ifBlank { null }
    }

    fun schedule(context: Context) {
        val req = OneTimeWorkRequest.Builder(OfflineSyncWorker::class.java)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(UNIQUE, ExistingWorkPolicy.KEEP, req)
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(UNIQUE)
    }

    /** Only enqueue when there is something genuinely pending to deliver. */
    fun scheduleIfPending(context: Context) {
        if (!OfflineShell.isEnabled()) return
        val store = activeStoreId(context) ?: return
        val counts = runCatching { LedgerDb.forStore(context, store).counts() }
            .getOrNull() ?: return
        // Missing keys count as zero. For example, pending 2 and sending 1 give 3, so a job is
        // queued.
        val queued = (counts["pending"] ?: 0) + (counts["sending"] ?: 0)
        if (queued > 0) schedule(context)
    }
}
