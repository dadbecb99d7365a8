/*
 * Checks the notification path outside the activity: NotifWorker's check against the portal, its
 * periodic scheduling, the boot and alarm receiver, and the messaging service's pushes and tokens.
 * All of them share the kt_notifs preferences. There, saved cookies must exist before any request,
 * last_seen_id holds the highest portal id already posted, and fcm_token holds the token. setUp
 * grants POST_NOTIFICATIONS and starts WorkManager before each test. The portal logs each
 * request's action and each uploaded token, keyed by cookie.
 */
package net.calnenia.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import portal.PortalStandIn
import java.nio.file.Files
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("kt_notifs", 0)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var portal: PortalStandIn

    @Before
    fun setUp() {
        portal = PortalStandIn(Files.createTempDirectory("files").toFile())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        startWorkManager(app)
    }

    @After
    fun tearDown() = portal.stop()

    /**
     * With last_seen_id at 56, both 57 and 58 held by the portal are newer, so one check should
     * post exactly two.
     */
    private fun saveCookiesAndHold5758() {
        NotifWorker.saveCookies(app, "PHPSESSID=abc")
        prefs.edit().putInt("last_seen_id", 56).apply()
        portal.addNotification(57, "Invoice", "Paid")
        portal.addNotification(58, "Ticket", "Answered")
    }

    @Test
    fun checkPostsTheNewNotificationsOnceAndRaisesLastSeen() {
        saveCookiesAndHold5758()
        NotifWorker.checkAndNotify(app)
        assertEquals(2, notifications.size())
        assertEquals("Ticket", notifications.getNotification(58).extras.getString("android.title"))
        assertEquals("calnenia_alerts", notifications.getNotification(58).channelId)
        assertEquals(58, prefs.getInt("last_seen_id", 0))
        NotifWorker.checkAndNotify(app)
        assertEquals(2, notifications.size())
        assertEquals(listOf("get_notifications", "get_notifications"), portal.actions)
    }

    @Test
    fun checkWithoutCookiesOrPermissionRequestsAndPostsNothing() {
        NotifWorker.checkAndNotify(app)
        assertTrue(portal.actions.isEmpty())
        saveCookiesAndHold5758()
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NotifWorker.checkAndNotify(app)
        assertEquals(0, notifications.size())
        assertEquals(56, prefs.getInt("last_seen_id", 0))
    }

    @Test
    fun periodicWorkIsScheduledOnceAndTheWorkerRunsTheCheck() {
        NotifWorker.schedulePeriodic(app)
        NotifWorker.schedulePeriodic(app)
        val workManager = WorkManager.getInstance(app)
        val periodic = workManager.getWorkInfosByTag(NotifWorker::class.java.name).get()
        assertEquals(1, periodic.size)

        saveCookiesAndHold5758()
        val once = OneTimeWorkRequestBuilder<NotifWorker>().build()
        workManager.enqueue(once)
        waitUntil { workManager.getWorkInfoById(once.id).get().state == WorkInfo.State.SUCCEEDED }
        assertEquals(2, notifications.size())
    }

    @Test
    fun bootReschedulesAndTheAlarmChainChecksAndFinishesTheBroadcast() {
        saveCookiesAndHold5758()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, NotifAlarmReceiver::class.java))
        idleMainLooper(0)
        val receiver = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
            .first { it is NotifAlarmReceiver }
        val result = shadowOf(receiver).originalPendingResult
        Shadow.extract<ShadowBroadcastPendingResult>(result).future.get(10, TimeUnit.SECONDS)
        assertEquals(2, notifications.size())
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(NotifWorker::class.java.name).get().size)

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals("net.calnenia.app.ACTION_CHECK_NOTIFS", shadowOf(alarm.operation).savedIntent.action)
        idleMainLooper(1000)
        alarms.fireAlarm(alarm)
        idleMainLooper(0)
        assertEquals(alarm.triggerAtMs + 1000, alarms.peekNextScheduledAlarm()!!.triggerAtMs)
    }

    @Test
    fun pushPostsANotificationAndRaisesLastSeenOnly() {
        push(Intent().putExtra("gcm.notification.title", "Invoice").putExtra("gcm.notification.body", "Paid")
            .putExtra("notif_id", "57"))
        val posted = notifications.getNotification(57)
        assertEquals("Invoice", posted.extras.getString("android.title"))
        assertEquals("Paid", posted.extras.getString("android.text"))
        assertEquals(R.drawable.ic_stat_calnenia, posted.smallIcon.resId)
        assertNotNull(posted.getLargeIcon())
        assertEquals(57, prefs.getInt("last_seen_id", 0))

        push(Intent().putExtra("title", "Ticket").putExtra("body", "Answered").putExtra("notif_id", "40"))
        assertEquals("Ticket", notifications.getNotification(40).extras.getString("android.title"))
        assertEquals(57, prefs.getInt("last_seen_id", 0))
        push(Intent().putExtra("title", "News")) // no notif_id: posted, but no portal id to record
        assertEquals(3, notifications.size())
        assertEquals(57, prefs.getInt("last_seen_id", 0))

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push(Intent().putExtra("title", "Hidden").putExtra("notif_id", "90"))
        assertNull(notifications.getNotification(90))
        assertEquals(57, prefs.getInt("last_seen_id", 0))
    }

    /** Delivers an intent to the messaging service as the push service does; a push by default. */
    private fun push(intent: Intent) {
        if (intent.action == null) intent.action = "com.google.firebase.MESSAGING_EVENT"
        // startCommand hands the intent to the service's onStartCommand, the way a delivered push
        // would arrive.
        Robolectric.buildService(CalneNiaMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun newAndSyncedTokensAreStoredAndUploadedWithTheSavedCookies() {
        push(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-0"))
        assertEquals("tok-0", prefs.getString("fcm_token", null))
        Thread.sleep(500)
        assertTrue(portal.actions.isEmpty())

        NotifWorker.saveCookies(app, "PHPSESSID=abc")
        push(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1"))
        waitUntil { portal.tokens["PHPSESSID=abc"] == "tok-1" }

        CalneNiaMessagingService.syncToken(app)
        idleMainLooper(0)
        val synced = prefs.getString("fcm_token", null)
        assertTrue(synced != "tok-1" && synced!!.isNotBlank())
        waitUntil { portal.tokens["PHPSESSID=abc"] == synced }
    }
}
