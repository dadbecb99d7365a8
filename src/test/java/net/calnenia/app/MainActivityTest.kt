/*
 * Drives MainActivity under Robolectric through its WebView, its clients and its JavaScript
 * bridges, and checks what each page event, bridge call and user answer leads to. Each test gets a
 * fresh PortalStandIn over a temporary files directory and a fresh WorkManager. The activity is
 * built lazily, on first use, so both are ready before it is created. Permission prompts, pickers
 * and outside views are read from the activity's queue of started intents and answered through the
 * shared helpers. The start-up notification prompt stays in that queue, so nextPicker skips
 * prompts and the permission test answers that one first. Work on other threads is awaited with
 * waitUntil, while page timers run by idling the main looper.
 */
package net.calnenia.app

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import portal.PortalStandIn
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A new directory for each test instance. The download test writes report.pdf here and expects
     * the saved copy to match it byte for byte.
     */
    private val files = Files.createTempDirectory("files").toFile()
    private lateinit var portal: PortalStandIn
    /**
     * Lazy, so the activity is created and set up only when a test first touches it, after setUp
     * has made the portal and started WorkManager. Tests that hold controller can later drive
     * pause, stop, restart and resume on the same activity.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity by lazy { controller.get() }
    private val webView by lazy { activity.findViewById<WebView>(R.id.webView) }
    private val web by lazy { shadowOf(webView) }

    @Before
    fun setUp() {
        portal = PortalStandIn(files)
        startWorkManager(app)
    }

    @After
    fun tearDown() = portal.stop()

    private fun view(id: Int) = activity.findViewById<View>(id)
    /**
     * A minimal GET request with a gesture and no headers; only the URL and mainFrame matter here.
     * mainFrame=false marks a subresource, whose errors the client is expected to ignore.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    /** The next picker started for a result; permission prompts are answered apart. */
    private fun nextPicker() = generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .firstOrNull { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS }?.intent
    /**
     * Answers the next picker with resultCode and data. It returns the intent that started the
     * picker, so callers can check its action, type and title. The !! fails the test at once when
     * nothing was started.
     */
    private fun nextPicked(data: Intent?, resultCode: Int = Activity.RESULT_OK): Intent {
        val started = nextPicker()!!
        shadowOf(activity).receiveResult(started, resultCode, data)
        return started
    }
    /**
     * Unchecked cast of the named JavaScript interface: a missing name or another class fails here
     * rather than at the later call.
     */
    private inline fun <reified T> bridge(name: String) = web.getJavascriptInterface(name) as T

    @Test
    fun startShowsTheSplashSetsUpTheWebViewAndAsksForNotifications() {
        assertEquals("NetPortal • v1.0.6", activity.findViewById<TextView>(R.id.splashVersionText).text)
        assertEquals(View.VISIBLE, view(R.id.splashOverlay).visibility)
        assertTrue(webView.settings.userAgentString.endsWith(" CalneNiaApp/1.0.6 (7)"))
        for (name in listOf("CalneNiaNativeBio", "CalneNiaNativeNotif", "CalneNiaNativeDownload", "CalneNiaNativeApp", "CalneNiaUi")) {
            assertTrue(name, web.getJavascriptInterface(name) != null)
        }
        assertEquals("https://portal.example/app.php", web.lastLoadedUrl)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun aReadySitePageFadesTheSplashAndSavesTheCookies() {
        val client = web.webViewClient
        client.onPageCommitVisible(webView, "https://portal.example/app.php")
        idleMainLooper(400)
        assertEquals(View.GONE, view(R.id.splashOverlay).visibility)
        assertEquals(View.GONE, view(R.id.offlineLayout).visibility)
        CookieManager.getInstance().setCookie("https://portal.example", "PHPSESSID=abc")
        client.onPageFinished(webView, "https://portal.example/app.php")
        assertEquals("PHPSESSID=abc", app.getSharedPreferences("kt_notifs", 0).getString("saved_cookies", null))
    }

    @Test
    fun mainFrameErrorsRetryThreeTimesThenShowOfflineAndRetryReloads() {
        val client = web.webViewClient
        val failed = "https://portal.example/app.php?page=2"
        client.onReceivedError(webView, request("https://cdn.example/x.js", mainFrame = false), null)
        assertEquals("https://portal.example/app.php", web.lastLoadedUrl)
        for (attempt in 1..3) {
            client.onReceivedError(webView, request(failed), null)
            assertTrue(activity.findViewById<TextView>(R.id.splashStatusText).text.contains("($attempt/3)"))
            assertEquals("about:blank", web.lastLoadedUrl)
            idleMainLooper(1800)
            assertEquals(failed, web.lastLoadedUrl)
        }
        client.onReceivedError(webView, request(failed), null)
        idleMainLooper(400)
        assertEquals(View.VISIBLE, view(R.id.offlineLayout).visibility)
        assertEquals(View.GONE, view(R.id.splashOverlay).visibility)
        view(R.id.btnRetry).performClick()
        assertEquals(View.VISIBLE, view(R.id.splashOverlay).visibility)
        assertEquals(View.GONE, view(R.id.offlineLayout).visibility)
        assertEquals("https://portal.example/app.php", web.lastLoadedUrl)
    }

    @Test
    fun pageTurnsPullToRefreshOffAndOn() {
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipe.isRefreshing = true
        bridge<MainActivity.NativeUiBridge>("CalneNiaUi").setPullToRefresh(false)
        assertFalse(swipe.isEnabled)
        assertFalse(swipe.isRefreshing)
        bridge<MainActivity.NativeUiBridge>("CalneNiaUi").setPullToRefresh(true)
        assertTrue(swipe.isEnabled)
    }

    @Test
    fun siteLinksStayAndOtherHostsAndApksOpenOutside() {
        val client = web.webViewClient
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://portal.example/app.php?x=1")))
        for (url in listOf("https://other.example/page", "https://portal.example/files/App.APK")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(url, opened.dataString)
        }
        shadowOf(app).checkActivities(true) // no installed app takes the link: it still stays out
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/page")))
    }

    @Test
    fun anHttpsDownloadIsSavedNativelyWithThePagesCookiesAtThePickedPlace() {
        File(files, "report.pdf").writeBytes(byteArrayOf(37, 80, 68, 70, 0, -1))
        val url = "https://portal.example/report.pdf"
        CookieManager.getInstance().setCookie(url, "PHPSESSID=abc")
        web.downloadListener.onDownloadStart(url, "UA", "", "application/octet-stream", 6)
        val target = File.createTempFile("picked", ".pdf")
        val picker = nextPicked(Intent().setData(Uri.fromFile(target)))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("application/pdf", picker.type)
        assertEquals("report.pdf", picker.getStringExtra(Intent.EXTRA_TITLE))
        waitUntil { ShadowToast.getTextOfLatestToast() == "تم حفظ الملف بنجاح: report.pdf" }
        assertArrayEquals(File(files, "report.pdf").readBytes(), target.readBytes())
    }

    @Test
    fun pageDataIsSavedWhereThePickerSays() {
        val download = bridge<MainActivity.NativeDownloadBridge>("CalneNiaNativeDownload")
        download.saveBase64File("not base64 %%%", "bad", "application/pdf")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("فشل تجهيز الملف"))
        assertNull(nextPicker())

        download.saveBase64File("data:application/pdf;base64,QUJD", "", "application/pdf")
        val cancelled = File.createTempFile("cancelled", ".pdf")
        val blankName = nextPicked(Intent().setData(Uri.fromFile(cancelled)), Activity.RESULT_CANCELED)
        assertTrue(blankName.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("netportal_\\d+\\.pdf")))

        download.saveBase64File("data:application/pdf;base64,QUJD", "report", "application/pdf")
        val target = File.createTempFile("picked", ".pdf")
        assertEquals("report.pdf", nextPicked(Intent().setData(Uri.fromFile(target))).getStringExtra(Intent.EXTRA_TITLE))
        waitUntil { ShadowToast.getTextOfLatestToast() == "تم حفظ الملف بنجاح: report.pdf" }
        assertEquals("ABC", target.readText())
        assertEquals(0L, cancelled.length())
    }

    @Test
    fun biometricBridgeReportsAvailabilityAndItsResultsToThePage() {
        val bio = bridge<MainActivity.NativeBioBridge>("CalneNiaNativeBio")
        val device = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        device.setCanAuthenticate(false)
        assertFalse(bio.isAvailable())
        device.setCanAuthenticate(true)
        assertTrue(bio.isAvailable())

        val keys = (1..2).map {
            bio.authenticate("", "")
            idleMainLooper(100)
            assertEquals("نت بورتال — تأكيد البصمة", ShadowBiometricPrompt.getCurrentPrompt()!!.title)
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            idleMainLooper(100)
            Regex("onNativeBioResult\\(true, '(bio_[0-9a-f]{32})', ''\\)").find(web.lastEvaluatedJavascript)!!.groupValues[1]
        }
        assertEquals(keys[0], keys[1])

        // An error message that holds an apostrophe must reach the page escaped inside the
        // single-quoted JavaScript string.
        bio.authenticate("Sign in", "Touch")
        idleMainLooper(100)
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "it's locked")
        idleMainLooper(100)
        assertTrue(web.lastEvaluatedJavascript.contains("onNativeBioResult(false, '', 'it\\'s locked')"))
    }

    @Test
    fun notifBridgeChecksNow() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NotifWorker.saveCookies(app, "PHPSESSID=abc")
        portal.addNotification(7, "Invoice", "Paid")
        bridge<MainActivity.NativeNotifBridge>("CalneNiaNativeNotif").checkNow()
        waitUntil { app.getSharedPreferences("kt_notifs", 0).getInt("last_seen_id", 0) == 7 }
        assertTrue(portal.actions.contains("get_notifications"))
    }

    @Test
    fun appBridgeOpensTheAppOrElseItsStorePage() {
        val pm = shadowOf(app.packageManager)
        val appBridge = bridge<MainActivity.NativeAppLauncherBridge>("CalneNiaNativeApp")
        shadowOf(app).checkActivities(true)
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mikrotik.android.tikapp")), ResolveInfo())
        appBridge.openMikrotikApp()
        assertEquals("https://play.google.com/store/apps/details?id=com.mikrotik.android.tikapp", shadowOf(activity).nextStartedActivity.dataString)

        pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mikrotik.android.tikapp")), ResolveInfo())
        appBridge.openMikrotikApp()
        assertEquals("market://details?id=com.mikrotik.android.tikapp", shadowOf(activity).nextStartedActivity.dataString)

        val launcher = ComponentName("com.mikrotik.android.tikapp", "com.mikrotik.android.tikapp.Main")
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        appBridge.openMikrotikApp()
        val launched = shadowOf(activity).nextStartedActivity
        assertEquals(launcher, launched.component)
        assertTrue(launched.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun pageLocationCameraAndFileRequestsGetTheUsersAnswer() {
        val chrome = web.webChromeClient
        answerPermissionPrompt(activity, allow = false) // the notification prompt of the start
        val answers = mutableListOf<Any?>()
        chrome.onGeolocationPermissionsShowPrompt("https://portal.example") { origin, allow, _ -> answers += "$origin $allow" }
        answerPermissionPrompt(activity, allow = false)
        chrome.onGeolocationPermissionsShowPrompt("https://portal.example") { origin, allow, _ -> answers += "$origin $allow" }
        answerPermissionPrompt(activity, allow = true)
        chrome.onGeolocationPermissionsShowPrompt("https://portal.example") { origin, allow, _ -> answers += "at once $allow" }
        assertEquals(listOf("https://portal.example false", "https://portal.example true", "at once true"), answers)

        fun camera() = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://portal.example")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { answers.add(resources.toList()) }
            override fun deny() { answers += "denied" }
        }
        answers.clear()
        chrome.onPermissionRequest(camera())
        answerPermissionPrompt(activity, allow = false)
        chrome.onPermissionRequest(camera())
        answerPermissionPrompt(activity, allow = true)
        chrome.onPermissionRequest(camera())
        assertEquals(listOf("denied", listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)), answers)

        answers.clear()
        playPageEngineFileChooserResult()
        assertTrue(chrome.onShowFileChooser(webView, { answers.add(it?.toList()) }, null))
        assertTrue(chrome.onShowFileChooser(webView, { answers.add(it?.toList()) }, null))
        nextPicker()
        val picked = Uri.parse("content://media/1")
        nextPicked(Intent().setData(picked))
        assertEquals(listOf(null, listOf(picked)), answers)
    }

    /** Robolectric's WebView has no page engine; this plays its part of reading a chooser's result. */
    private fun playPageEngineFileChooserResult() {
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
            (args[1] as Intent?)?.data?.takeIf { args[0] == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance",
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics })
    }

    /**
     * Clears the provider that the chooser test puts in this static field, so later WebView
     * factory calls no longer reach the proxies.
     */
    @After
    fun dropPageEngine() = ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", null)

    @Test
    fun backClosesPageLayersThenGoesBackThenLeavesOnASecondPress() {
        fun back(scriptAnswer: String) {
            activity.onBackPressedDispatcher.onBackPressed()
            web.lastEvaluatedJavascriptCallback.onReceiveValue(scriptAnswer)
        }
        web.setCanGoBack(true)
        back("\"handled\"")
        assertEquals(0, web.goBackInvocations)
        back("\"root\"")
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        back("\"root\"")
        assertEquals("اضغط مرة أخرى للخروج من التطبيق", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        back("\"root\"")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun grantedNotificationsScheduleTheWorkerTheAlarmAndThePoller() {
        answerPermissionPrompt(activity, allow = true)
        val periodic = WorkManager.getInstance(app).getWorkInfosByTag(NotifWorker::class.java.name).get().single()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertTrue(alarms.nextScheduledAlarm != null)
        // The worker's first run, before any cookie: from here on only the poller and onResume ask.
        val workSpecs = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
        // periodCount reads 1 once the first run has ended. The spec is read on a common-pool
        // thread through supplyAsync, not on the main thread the test runs on.
        waitUntil { CompletableFuture.supplyAsync { workSpecs.getWorkSpec(periodic.id.toString())!!.periodCount }.get() == 1 }

        NotifWorker.saveCookies(app, "PHPSESSID=abc")
        // With the cookie saved, each 5000 ms of looper time brings one more portal request, first
        // 1 and then 2. Pausing and resuming adds a check, making 3.
        for (checks in 1..2) {
            idleMainLooper(5000)
            waitUntil { portal.actions.size == checks }
        }
        controller.pause().resume()
        waitUntil { portal.actions.size == 3 }

        // Stopping saves the newest WebView cookie to saved_cookies and keeps the alarm, but the
        // poller stops: 10 s of looper time and half a second of real time bring no request.
        // Restart and resume add the resume check, making 4. While waitUntil keeps idling the
        // looper, the poller's next request makes 5.
        CookieManager.getInstance().setCookie("https://portal.example", "PHPSESSID=new")
        controller.pause().stop()
        assertEquals("PHPSESSID=new", app.getSharedPreferences("kt_notifs", 0).getString("saved_cookies", null))
        assertTrue(alarms.nextScheduledAlarm != null)
        idleMainLooper(10_000)
        Thread.sleep(500)
        assertEquals(3, portal.actions.size) // no poll while stopped
        controller.restart().resume()
        idleMainLooper(1000)
        waitUntil { portal.actions.size == 5 } // the resume check, then the poller again
    }
}
