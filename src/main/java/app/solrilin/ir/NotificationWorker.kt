/*
 * Runs as a WorkManager worker that polls the device notification feed with the token and API base
 * held in NotificationStore. doWork returns early when either is missing and otherwise sends an
 * authorized GET, optionally after the stored cursor. It maps the response code and exceptions to
 * success or retry. handleFeed shows each item as a notification only while the app is
 * backgrounded, then advances the cursor. The companion schedules the recurring poll, enqueues
 * single polls and cancels the recurring one.
 */
package app.solrilin.ir

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

/**
 * Polls the device feed and turns new items into notifications while the app
 * is not in the foreground ([AppState.inForeground]).
 */
class NotificationWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {

    override fun doWork(): Result {
        val store = NotificationStore(applicationContext)
        val token = store.token
        val apiBase = store.apiBase

        // Nothing to poll with.
        if (token == null || apiBase == null) return Result.success()

        val cursor = store.cursor
        // The cursor is URL-encoded into the after parameter; with no stored cursor the request
        // carries no query string.
        val query = if (cursor != null) "?after=" + URLEncoder.encode(cursor, "UTF-8") else ""
        var connection: HttpURLConnection? = null

        return try {
            connection =
                URL("$apiBase/notifications/device/feed$query").openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")

            // 200 parses the page and advances the cursor; 401 wipes token, API base and cursor,
            // so later runs return early until save is called again; 5xx is retried with
            // WorkManager's backoff; any other code, for example 404, ends as success and leaves
            // the cursor unchanged.
            when (connection.responseCode) {
                200 -> {
                    val raw = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    handleFeed(store, raw)
                    Result.success()
                }
                // Token rejected: clear the stored configuration.
                401 -> {
                    store.clear()
                    Result.success()
                }
                // Server errors are retried.
                else -> if (connection.responseCode >= 500) Result.retry() else Result.success()
            }
        } catch (e: IOException) {
            // Connection failures and timeouts (socket timeouts are IOExceptions) are retried.
            Result.retry()
        } catch (e: JSONException) {
            // Malformed JSON is not retried; the cursor stays as it was, so the next poll asks for
            // the same page again.
            Result.success()
        } finally {
            connection?.disconnect()
        }
    }

    private fun handleFeed(store: NotificationStore, raw: String) {
        val payload = JSONObject(raw)
        val items = payload.optJSONArray("items")
        // optString can return the text "null" for a JSON null, so both blank and "null" mean no
        // new cursor, and the stored one is kept.
        val cursor = payload.optString("cursor", "").takeIf { it.isNotBlank() && it != "null" }

        // Notifications are only shown while the app is in the background; the
        // cursor advances either way.
        if (!AppState.inForeground && items != null) {
            // Every item on the page is shown; accepted > 1 is passed to show, so a lone item is
            // flagged differently from items on a page of two or more.
            val accepted = items.length()
            for (index in 0 until accepted) {
                val item = items.getJSONObject(index)
                RadifNotifications.show(
                    applicationContext,
                    item.optString("id"),
                    item.optString("title").ifBlank { "ردیف" },
                    item.optString("body"),
                    item.optString("priority").takeIf { it.isNotBlank() && it != "null" },
                    item.optString("action_url").takeIf { it.isNotBlank() && it != "null" },
                    accepted > 1, // summarize rather than alert per item
                )
            }
            // Called once per page after the items with their count, including when the array is
            // empty.
            RadifNotifications.showSummary(applicationContext, accepted)
        }

        // An item that is not a JSON object makes getJSONObject throw before this line; doWork
        // then returns success and the cursor does not advance.
        if (cursor != null) store.cursor = cursor
    }

    companion object {
        private const val UNIQUE_NAME = "radif-notification-feed"
        private const val TIMEOUT_MS = 15_000

        /**
         * Schedule the recurring poll every 15 minutes while the network is
         * connected. The unique name with [ExistingPeriodicWorkPolicy.UPDATE]
         * keeps a single periodic worker scheduled.
         */
        fun schedule(context: Context) {
            // 15 minutes is the shortest interval WorkManager allows for periodic work.
            val request = PeriodicWorkRequest.Builder(NotificationWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
        }

        /** Poll once, when the network is connected. */
        fun runOnce(context: Context) {
            // This request has no unique name, so cancel does not stop it.
            val request = OneTimeWorkRequest.Builder(NotificationWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            WorkManager.getInstance(context).enqueue(request)
        }

        /**
         * Removes only the periodic work under UNIQUE_NAME; the stored token, API base and cursor
         * stay as they are.
         */
        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_NAME)
        }
    }
}
