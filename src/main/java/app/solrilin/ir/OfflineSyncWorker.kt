/*
 * Runs as a WorkManager job that drains the active store's offline ledger to the server. It
 * returns success without syncing when sync is disabled, the app is in the foreground, or no
 * store, credentials or allowed API base exist, so these cases are never retried. Otherwise it
 * runs OfflineSyncCore, logs the outcome and may post a notification. The outcome's retry flag
 * becomes the WorkManager result.
 */
package app.solrilin.ir

import android.content.Context
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Background drain of the offline ledger.
 *
 * Does nothing while the app is in the foreground.
 */
class OfflineSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : Worker(appContext, params) {

    override fun doWork(): Result {
        val context = applicationContext
        // Initialised before isEnabled is read, since the job can run without the app's UI having
        // started.
        OfflineShell.init(context)
        if (!OfflineShell.isEnabled()) return Result.success()
        if (AppState.inForeground) return Result.success()

        val store = OfflineSyncScheduler.activeStoreId(context) ?: return Result.success()
        val creds = SyncCredentials(context)
        val token = creds.token
        val apiBase = creds.apiBase
        if (token == null || apiBase == null) return Result.success()
        if (!TrustedApi.allowed(context, apiBase)) return Result.success()

        val db = LedgerDb.forStore(context, store)
        val core = OfflineSyncCore(
            db,
            HttpSyncClient(apiBase, token),
            "android-worker"
        )

        // The lambda reports true once the app reaches the foreground or WorkManager stops this
        // work.
        val outcome = core.run { AppState.inForeground || isStopped }
        Log.i(
            "RadifOfflineSync",
            "synced=${outcome.synced} review=${outcome.review} parked=${outcome.parked} " +
                "retry=${outcome.retry} paused=${outcome.paused} status=${outcome.lastStatus} " +
                "note=${outcome.lastNote}"
        )
        if (outcome.synced > 0 && RadifNotifications.canPost(context)) {
            // Both review and parked entries count as needing attention in the text.
            val needsReview = outcome.review + outcome.parked
            val text = if (needsReview > 0) {
                "${outcome.synced} فروش ثبت شد؛ ${needsReview} مورد نیاز به بررسی دارد."
            } else {
                "با برگشت اینترنت ارسال شد."
            }
            RadifNotifications.show(
                context,
                "offline-sync",
                "${outcome.synced} فروش آفلاین ثبت شد",
                text,
                null,
                "/m/Invoice-list",
                false
            )
        }
        if (outcome.paused == "AUTH_REQUIRED") {
            // With credentials cleared, later runs return success at the token check until new
            // ones are stored.
            creds.clear()
        }
        // Retry makes WorkManager run the job again after the request's backoff.
        return if (outcome.retry) Result.retry() else Result.success()
    }
}
