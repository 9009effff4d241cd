/*
 * Builds and posts the app's notifications using a custom card view. show first checks permission
 * and creates the channels. It then flattens the HTML title and body to plain text, picks a
 * category and accent from keywords in the title, and posts under an id derived from the caller's
 * string id. showSummary posts one summary for the grouped notifications. Tapping any notification
 * opens MainActivity, carrying an optional action URL under EXTRA_ACTION_URL.
 */
package app.solrilin.ir

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

/**
 * Native renderer for notifications.
 *
 * Every notification gets a custom RemoteViews card laid out with the title,
 * body, a category label and an accent color.
 */
object RadifNotifications {

    private const val CHANNEL_DEFAULT = "radif_general"
    private const val CHANNEL_IMPORTANT = "radif_important"
    private const val GROUP_KEY = "radif_notifications"
    /**
     * Fixed id of the group summary. show raises its own ids to at least 2, so they never reuse
     * it.
     */
    private const val SUMMARY_ID = 1
    const val EXTRA_ACTION_URL = "radif_action_url"

    fun ensureChannels(context: Context) {
        // Channels exist only from API 26; older versions rely on the priority set in show.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_DEFAULT, "اعلان‌های ردیف", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "پرداخت‌ها، سفارش‌ها و یادآوری‌های فروشگاه"
            }
        )
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_IMPORTANT, "اعلان‌های مهم", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "هشدارهای فوری مثل پرداخت‌های نیازمند بررسی و سررسیدها"
                enableVibration(true)
            }
        )
    }

    private data class Category(val label: String, val color: Int)

    /** Classify a title into a display category + accent color. */
    private fun categoryOf(title: String): Category = when {
        title.contains("مرجوع") -> Category("مرجوعی", Color.parseColor("#E11D48"))
        title.contains("انقضا") || title.contains("موجودی") ->
            Category("انبار", Color.parseColor("#D97706"))
        title.contains("سفارش") -> Category("سفارش", Color.parseColor("#2563EB"))
        title.contains("وصول") || title.contains("پرداخت") || title.contains("قسط")
            || title.contains("چک") || title.contains("بدهی") || title.contains("دریافت") ->
            Category("مالی", Color.parseColor("#2D8659"))
        else -> Category("ردیف", Color.parseColor("#2D8659"))
    }

    /**
     * Flattens HTML to plain text, trims every line and collapses runs of
     * blank lines into a single blank line.
     */
    internal fun plain(raw: String): String {
        val cleaned = HtmlCompat.fromHtml(raw, HtmlCompat.FROM_HTML_MODE_LEGACY)
            .toString()
            .replace('\u00A0', ' ')
            .replace('\uFFFC', ' ')
            .lines()
            .joinToString("\n") { it.trim() }
        // Lines are already trimmed, so blank lines are empty. For example, "a\n\n\n\nb" becomes
        // "a\n\nb", and leading and trailing blank lines are dropped.
        return cleaned.replace(Regex("\n{3,}"), "\n\n").trim()
    }

    private fun cardViews(context: Context, layout: Int, title: String, body: String, category: Category): RemoteViews {
        return RemoteViews(context.packageName, layout).apply {
            setTextViewText(R.id.notif_title, title)
            setTextViewText(R.id.notif_body, body)
            setTextViewText(R.id.notif_label, category.label)
            setTextColor(R.id.notif_label, category.color)
            // RemoteViews calls these ImageView methods by name, tinting the icon background with
            // the accent and keeping it fully opaque.
            setInt(R.id.notif_icon_bg, "setColorFilter", category.color)
            setInt(R.id.notif_icon_bg, "setImageAlpha", 255)
            // A blank body hides its view, so the card shows only the title and label.
            setViewVisibility(R.id.notif_body, if (body.isBlank()) android.view.View.GONE else android.view.View.VISIBLE)
        }
    }

    fun canPost(context: Context): Boolean {
        // From API 33 the POST_NOTIFICATIONS runtime grant is required. On every version, the
        // user's app-level switch must also be on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) return false
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    private fun openAppIntent(context: Context, requestCode: Int, actionUrl: String?): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // SINGLE_TOP delivers the tap to a MainActivity already on top instead of stacking a
            // new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (!actionUrl.isNullOrBlank()) putExtra(EXTRA_ACTION_URL, actionUrl)
        }
        // requestCode is the notification id, so each notification keeps its own PendingIntent.
        // UPDATE_CURRENT replaces the extras when the same id is shown again.
        return PendingIntent.getActivity(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun show(context: Context, id: String, title: String, body: String, priority: String?, actionUrl: String?, grouped: Boolean) {
        if (!canPost(context)) return
        ensureChannels(context)

        // Any other priority, including null, uses the default channel and priority.
        val important = priority == "high" || priority == "urgent"
        val safeTitle = plain(title).ifBlank { "ردیف" }
        val safeBody = plain(body)
        val category = categoryOf(safeTitle)
        // Masking clears the sign bit and the floor skips 0 and 1. For example, a hash of -5
        // becomes 2147483643 and a hash of 0 becomes 2. Reusing an id string replaces the earlier
        // notification, as the sync worker's fixed id does.
        val notifId = (id.hashCode() and 0x7fffffff).coerceAtLeast(2)

        val builder = NotificationCompat.Builder(context, if (important) CHANNEL_IMPORTANT else CHANNEL_DEFAULT)
            .setSmallIcon(R.drawable.ic_stat_radif)
            .setColor(category.color)
            .setContentTitle(safeTitle)
            .setContentText(safeBody)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(cardViews(context, R.layout.notification_card, safeTitle, safeBody, category))
            .setCustomBigContentView(cardViews(context, R.layout.notification_card_big, safeTitle, safeBody, category))
            .setShowWhen(true)
            .setPriority(if (important) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(openAppIntent(context, notifId, actionUrl))
            .setAutoCancel(true)

        if (grouped) builder.setGroup(GROUP_KEY)
        // A SecurityException from notify is ignored, so show returns normally.
        try {
            NotificationManagerCompat.from(context).notify(notifId, builder.build())
        } catch (e: SecurityException) {
        }
    }

    fun showSummary(context: Context, count: Int) {
        // Fewer than two notifications need no summary. The fixed SUMMARY_ID means each call
        // replaces the previous summary.
        if (count < 2 || !canPost(context)) return
        val summary: Notification = NotificationCompat.Builder(context, CHANNEL_DEFAULT)
            .setSmallIcon(R.drawable.ic_stat_radif)
            .setColor(ContextCompat.getColor(context, R.color.radifGreen))
            .setContentTitle("ردیف")
            .setContentText("${count} اعلان جدید")
            .setGroup(GROUP_KEY)
            .setGroupSummary(true)
            .setContentIntent(openAppIntent(context, SUMMARY_ID, null))
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(SUMMARY_ID, summary)
        } catch (e: SecurityException) {
        }
    }
}
