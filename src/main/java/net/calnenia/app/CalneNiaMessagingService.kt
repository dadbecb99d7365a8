/*
 * Turns incoming push messages into high-priority notifications that open MainActivity, and keeps
 * the push token registered with a server. onMessageReceived takes title, body and id from the
 * notification block or the data map, records the highest id seen in the kt_notifs preferences,
 * then posts. onNewToken and syncToken both end in saveAndUploadToken, which stores the token and
 * uploads it on a background thread.
 */
package net.calnenia.app

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class CalneNiaMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val context = applicationContext

        // Check notification permission (API 33+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Returning here also skips the last-seen update, so a dropped message is never
            // recorded.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                // No permission — silently drop
                return
            }
        }

        // Extract notification data (handle both notification block and data-only messages)
        val title = message.notification?.title ?: message.data["title"] ?: "تنبيه النموذج"
        val body  = message.notification?.body  ?: message.data["body"]  ?: ""
        // A missing or non-numeric notif_id falls back to milliseconds mod 100000, e.g.
        // 1234567891234 gives 91234, so fallback ids stay in 0..99999.
        val portalId = message.data["notif_id"]?.toIntOrNull()
        val notifId = portalId
            ?: (System.currentTimeMillis() % 100000).toInt()

        // Mark this notification as seen
        if (portalId != null && notifId > 0) {
            // A fallback id is no portal id and, like 0 or a negative notif_id, skips tracking.
            val prefs = context.getSharedPreferences("kt_notifs", MODE_PRIVATE)
            val lastSeen = prefs.getInt("last_seen_id", 0)
            // Keeps last_seen_id as a running maximum: id 40 arriving after 57 leaves 57 stored.
            if (notifId > lastSeen) {
                prefs.edit().putInt("last_seen_id", notifId).apply()
            }
        }

        showNotification(context, notifId, title, body)
    }

    override fun onNewToken(token: String) {
        saveAndUploadToken(applicationContext, token)
    }

    companion object {

        /**
         * Posts one alert on the "calnenia_alerts" channel that opens MainActivity; notifId is the
         * notification id. NotifWorker's check posts through here too.
         */
        internal fun showNotification(context: Context, notifId: Int, title: String, body: String) {
            // Ensure channel exists
            NotifWorker.ensureChannel(context)

            // Intent to open MainActivity
            val openIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // notifId as request code keeps intents for different ids apart, while a repeated id
            // updates the earlier intent under FLAG_UPDATE_CURRENT.
            val pendingOpen = PendingIntent.getActivity(
                context, notifId, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // A thrown exception or a null bitmap both leave the large icon unset.
            val largeIcon = try {
                BitmapFactory.decodeResource(context.resources, R.drawable.ic_calnenia_large)
            } catch (_: Exception) { null }

            val notification = NotificationCompat.Builder(context, "calnenia_alerts")
                .setSmallIcon(R.drawable.ic_stat_calnenia)
                .apply { largeIcon?.let { setLargeIcon(it) } }
                .setColor(0xFF6C2EF9.toInt())
                .setSubText("تنبيه جديد • النموذج")
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(pendingOpen)
                .build()

            // An id already showing is replaced rather than duplicated.
            NotificationManagerCompat.from(context).notify(notifId, notification)
        }

        /**
         * Fetches the current FCM token and uploads it.
         */
        fun syncToken(context: Context) {
            val ctx = context.applicationContext
            try {
                // The token arrives later in the listener; blank tokens are ignored and an
                // exception thrown while starting the request is swallowed.
                FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                    if (!token.isNullOrBlank()) saveAndUploadToken(ctx, token)
                }
            } catch (_: Exception) { }
        }

        /** A JSON POST to the portal API's action with the session's cookies; NotifWorker asks through it too. */
        internal fun openApi(action: String, cookies: String): java.net.HttpURLConnection {
            val conn = java.net.URL("https://notify-host.example/app_api.php?action=$action")
                .openConnection() as java.net.HttpURLConnection
            conn.apply {
                requestMethod  = "POST"
                doOutput       = true
                connectTimeout = 10_000
                readTimeout    = 10_000
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cookie", cookies)
            }
            return conn
        }

        internal fun saveAndUploadToken(context: Context, token: String) {
            val prefs = context.getSharedPreferences("kt_notifs", MODE_PRIVATE)
            // Stored before any network work, so the token survives a skipped or failed upload.
            prefs.edit().putString("fcm_token", token).apply()

            // Upload in background
            Thread {
                try {
                    // Saved cookies take priority; the WebView cookie store is read only when none
                    // are saved.
                    val cookies = prefs.getString("saved_cookies", "") ?: ""
                    val finalCookies = if (cookies.isBlank()) {
                        try { android.webkit.CookieManager.getInstance().getCookie("https://notify-host.example") ?: "" }
                        catch (_: Exception) { "" }
                    } else cookies

                    // Without any cookie no request is made and the token stays only in
                    // preferences.
                    if (finalCookies.isBlank()) return@Thread  // no cookies — skip

                    val conn = openApi("register_fcm_token", finalCookies)
                    val body = org.json.JSONObject()
                        .put("action", "register_fcm_token")
                        .put("token",  token)
                        .toString()
                    try {
                        // use closes the writer and the output stream, flushing the JSON body.
                        java.io.OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use {
                            it.write(body)
                        }
                        // Reading the response code sends the request and waits for the reply; the
                        // value is discarded.
                        conn.responseCode
                    } finally {
                        conn.disconnect()
                    }
                } catch (_: Exception) { }
            }.start()
        }
    }
}
