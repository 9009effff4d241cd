/*
 * Exercises the NativeNotifications plugin, NotificationWorker and RadifNotifications against a
 * ShopServer feed started on a free port. feed records the server so that register can point
 * apiBase at it. runPolls then releases each enqueued feed poll, and posted reads the resulting
 * cards from the shadow NotificationManager. Each test except cardRules grants POST_NOTIFICATIONS
 * before any card is shown; cardRules checks that nothing is posted before the grant.
 */
package app.solrilin.ir

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.ShopServer

class NotificationsTest : AppTest() {
    /**
     * A getter, so each read returns the notifications posted so far.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    /**
     * The server knows only token dev-1, and each queued JSON string becomes one feed item.
     */
    private fun feed(vararg items: String) = ShopServer.start(0).also { s ->
        server = s; s.addToken("dev-1"); items.forEach { s.queueNotification(it) }
    }

    private fun register(activity: MainActivity, token: String) = call(activity, "NativeNotifications", "register",
        JSONObject().put("token", token).put("apiBase", server!!.baseUrl() + "/"))

    /** Runs every waiting feed poll as WorkManager runs it once the network constraint is met. */
    private fun runPolls(): List<WorkInfo> {
        val wm = WorkManager.getInstance(app)
        // A lambda, so the states are read again after the test driver has run the work.
        val infos = { wm.getWorkInfosByTag(NotificationWorker::class.java.name).get() }
        infos().filter { it.state == WorkInfo.State.ENQUEUED }
            .forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
        return infos()
    }

    @Test
    fun registerThenPollPostsGroupedCardsAndStoresCursor() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        feed("""{"title":"<b>سفارش</b> تازه","body":"<p>میز ۳</p>","action_url":"/m/orders/1"}""",
            """{"title":"وصول چک","body":"","priority":"urgent","action_url":"/m/cheques/2"}""")
        val controller = launch()
        val answer = register(controller.get(), "dev-1")
        assertTrue(answer.toString(), answer.getJSONObject("data").getBoolean("configured"))
        // Pausing and stopping moves the app to the background, where polled items are posted as
        // cards; the next test covers the foreground.
        controller.pause().stop()
        runPolls()
        // Cards are posted notifications without the group-summary flag. Tags are stripped from
        // titles, as with the bold tag in the first item.
        val cards = posted.filter { it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }
        assertEquals(listOf("سفارش تازه", "وصول چک"), cards.map { it.title }.sorted())
        assertTrue(cards.all { it.group == "radif_notifications" })
        // The urgent item goes to radif_important and the one with no priority goes to
        // radif_general.
        assertEquals(listOf("radif_general", "radif_important"), cards.map { it.channelId }.sorted())
        val summary = posted.single { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 }
        assertEquals("2 اعلان جدید", summary.extras.getString(Notification.EXTRA_TEXT))
        // Two queued items move the cursor to "2"; the next poll sends the cursor back as the
        // after parameter.
        assertEquals("2", NotificationStore(app).cursor)
        // The first request carries no after parameter because no cursor was stored yet.
        assertEquals("GET /notifications/device/feed", server!!.requestLog().first())
    }

    @Test
    fun feedFailuresForegroundAndUnregister() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val s = feed("""{"title":"سلام"}""")
        val activity = launch().get()
        // Registration without apiBase fails.
        assertFalse(call(activity, "NativeNotifications", "register", JSONObject().put("token", "dev-1")).getBoolean("success"))
        register(activity, "dev-1")
        // The activity is still in front, so the poll consumes the item and moves the cursor to
        // "1" without posting a card.
        runPolls()
        assertTrue(posted.isEmpty())
        assertEquals("1", NotificationStore(app).cursor)
        s.queueNotification("""{"title":"دوم"}""")
        s.setFailStatus(503)
        // With the server answering 503, the run ends in a retry: the work is enqueued again with
        // a nonzero attempt count.
        NotificationWorker.runOnce(app)
        assertTrue(runPolls().any { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0 })
        s.setFailStatus(0)
        // A stopped server makes the next attempt fail too. The cursor stays at "1", and the last
        // logged request asks for items after 1.
        s.stop()
        assertTrue(runPolls().any { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 1 })
        assertEquals("1", NotificationStore(app).cursor)
        assertEquals("/notifications/device/feed?after=1", s.requestLog().last().substringAfter(' '))

        // The fresh server knows only dev-1, so the token "revoked" is refused on the next poll
        // and the stored registration is cleared.
        server = feed()
        register(activity, "revoked")
        runPolls()
        assertFalse(call(activity, "NativeNotifications", "status").getJSONObject("data").getBoolean("configured"))
        assertEquals(0L, NotificationStore(app).registeredAt)
        register(activity, "dev-1")
        val off = call(activity, "NativeNotifications", "unregister").getJSONObject("data")
        assertFalse(off.getBoolean("configured"))
        // unregister cancels the unique feed work as well as clearing the configuration.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("radif-notification-feed").get()
            .all { it.state == WorkInfo.State.CANCELLED })
        assertEquals("granted", call(activity, "NativeNotifications", "checkPermissions")
            .getJSONObject("data").getString("notifications"))
    }

    @Test
    fun tapReachesThePageAsEvent() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        RadifNotifications.show(app, "a", "اول", "", null, "/m/a", true)
        RadifNotifications.show(app, "b", "دوم", "", null, "/m/b", true)
        // Finds a card by its id's hashCode and takes the Intent saved in its content
        // PendingIntent.
        val tap = { id: String -> shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(id.hashCode()).contentIntent).savedIntent }
        val running = launch()
        val listener = listen(running.get(), "NativeNotifications", "tap")
        // A tap delivered to the running activity reaches the existing listener as one event once
        // the main looper idles.
        running.newIntent(tap("a"))
        idleMain()
        assertEquals("/m/a", events(listener).single().getString("actionUrl"))

        // When the tap is the launching intent, the event is held until a listener registers, so
        // the late listener gets exactly one.
        val fresh = Robolectric.buildActivity(MainActivity::class.java, tap("b")).setup().get()
        val late = listen(fresh, "NativeNotifications", "tap")
        assertEquals("/m/b", events(late).single().getString("actionUrl"))
    }

    @Test
    fun cardRules() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // This is called before the permission is granted and again below with notifications
        // disabled; neither call posts anything.
        RadifNotifications.show(app, "x", "t", "", null, null, false)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        nm.setNotificationsEnabled(false)
        RadifNotifications.show(app, "x", "t", "", null, null, false)
        assertTrue(posted.isEmpty())
        nm.setNotificationsEnabled(true)
        // Titles with HTML and entities, one per id; "<i></i>" has no text left once its tags are
        // removed.
        val cases = mapOf("" to "<b>کالای</b>&nbsp;مرجوعی از سفارش", "feed-7" to "موجودی کم", "n-42" to "سفارش جدید",
            "x9" to "پرداخت قسط", "abc-item" to "<i></i>")
        cases.forEach { (id, title) ->
            RadifNotifications.show(app, id, title, "<p> a </p><p></p><p></p><br><br>b&nbsp;", "high", null, false)
        }
        RadifNotifications.showSummary(app, 1)
        // Cards are looked up by the hashCode of their ids, e.g. "x9" is 120·31 + 57 = 3777. The
        // empty id is looked up at 2, not at its hashCode 0.
        val byId = mapOf("" to 2, "feed-7" to 869071816, "n-42" to 3321917, "x9" to 3777, "abc-item" to 1209012638)
            .mapValues { nm.getNotification(it.value) }
        assertEquals(5, posted.size)
        assertEquals("کالای مرجوعی از سفارش", byId[""]!!.title)
        // A title with no text left falls back to the same text as the default label.
        assertEquals("ردیف", byId["abc-item"]!!.title)
        assertEquals("a\n\nb", byId[""]!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Inflates each card's custom content view to read its label, and pairs the label with the
        // card's accent colour.
        val labels = byId.mapValues { (_, n) ->
            n.contentView.apply(app, FrameLayout(app)).findViewById<TextView>(R.id.notif_label)!!.text.toString() to n.color
        }
        // Label and colour are chosen from the title's wording. The title with no text gets the
        // default label and the same green as x9.
        assertEquals(mapOf("" to ("مرجوعی" to 0xFFE11D48.toInt()), "feed-7" to ("انبار" to 0xFFD97706.toInt()),
            "n-42" to ("سفارش" to 0xFF2563EB.toInt()), "x9" to ("مالی" to 0xFF2D8659.toInt()),
            "abc-item" to ("ردیف" to 0xFF2D8659.toInt())), labels)
    }
}
