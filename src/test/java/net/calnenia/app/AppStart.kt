/*
 * Starts the app in its host as a device does and prints what the screen shows; no test, it asserts
 * nothing (README: the start command). Robolectric creates the application and takes MainActivity
 * through create, start and resume; the notification prompt is answered with allow; Robolectric's
 * WebView loads nothing, so this plays the page engine's part for the URL the activity asked for.
 */
package net.calnenia.app

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        startWorkManager(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        answerPermissionPrompt(activity, allow = true)
        val webView = activity.findViewById<WebView>(R.id.webView)
        val url = shadowOf(webView).lastLoadedUrl
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, url, null)
        client.onPageCommitVisible(webView, url)
        client.onPageFinished(webView, url)
        idleMainLooper(1000)

        fun shown(id: Int) = if (activity.findViewById<View>(id).isShown) "visible" else "not visible"
        println("webView: " + shown(R.id.webView))
        println("splashOverlay: " + shown(R.id.splashOverlay))
        println("offlineLayout: " + shown(R.id.offlineLayout))
        println("splash texts: " + activity.findViewById<TextView>(R.id.splashStatusText).text +
            " | " + activity.findViewById<TextView>(R.id.splashVersionText).text)
        println("loaded URL: $url")
        println("page bridges: " + listOf("CalneNiaNativeBio", "CalneNiaNativeNotif", "CalneNiaNativeDownload",
            "CalneNiaNativeApp", "CalneNiaUi").filter { shadowOf(webView).getJavascriptInterface(it) != null })
        println("notification permission: " + (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED))
    }
}
