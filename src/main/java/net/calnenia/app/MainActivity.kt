/*
 * Hosts the portal site in a full-screen WebView and connects its page scripts to native features:
 * biometric prompts, notification checks, file saving, launching another app and pull-to-refresh
 * control. onCreate wires the views, WebView settings, JavaScript interfaces, download listener
 * and both clients, then loads lastTargetUrl. Page callbacks update the retry count, the error
 * flag and the splash flags, which together decide whether the splash fades out or the offline
 * layout appears. Each runtime permission or system picker has a launcher registered as a field
 * and a matching pending field. The pending field holds the request until the result arrives and
 * is then cleared. Downloads pass through the pendingSave fields: a download event or bridge call
 * fills them, opens the save picker, and the picker result writes the data on a background thread.
 */
package net.calnenia.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executor

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var offlineLayout: LinearLayout
    private lateinit var splashOverlay: RelativeLayout
    /**
     * Set by the page through NativeUiBridge. The swipe gesture is enabled only while this is true
     * and the WebView is scrolled to the very top.
     */
    private var pullToRefreshAllowed = true
    /**
     * Serves as the first URL loaded. onPageStarted replaces it with every site URL that starts
     * loading. The retry button reloads it, and onReceivedError falls back to it when the failed
     * request is not on the site.
     */
    private var lastTargetUrl = BuildConfig.APP_URL
    /**
     * Counts consecutive main-frame failures. It allows up to 3 automatic retries, and is reset to
     * 0 by an error-free onPageFinished or by the retry button.
     */
    private var loadRetryCount = 0
    /**
     * Set by a main-frame error and cleared only when a site URL starts loading. Because
     * about:blank never matches the site host, the flag stays set across the blank error page.
     * This keeps the commit and finish handlers from treating a failed load as ready.
     */
    private var hasErrorOnCurrentLoad = false
    /**
     * Holds the time of the last root-level back press that showed the exit toast. A second press
     * less than 2000 ms later finishes the activity.
     */
    private var lastBackPressMs = 0L

    // ── Premium Splash gating ──────────────────────────────────────────────────
    // تُخفى شاشة البداية بتلاشٍ عند جاهزية الصفحة واكتمال شرط المدة معًا.
    private var splashDismissed = false
    /**
     * The page-side condition for removing the splash. It becomes true on an error-free site
     * commit or finish, or after all retries are used up so that the offline layout can be seen.
     */
    private var pageReady = false
    /**
     * The second splash condition. onCreate sets it true straight away, so in practice pageReady
     * alone decides when tryDismissSplash fades the overlay.
     */
    private var minSplashElapsed = false

    // ── File upload (المرفقات)
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    // ── Native file download (حفظ في مكان يختاره المستخدم)
    private var pendingSaveBytes: ByteArray? = null
    /**
     * Used only when pendingSaveBytes is null. The picker result then downloads this URL natively,
     * sending the cookie and user-agent values stored beside it.
     */
    private var pendingSaveUrl: String? = null
    private var pendingSaveCookies: String? = null
    private var pendingSaveUserAgent: String? = null
    /**
     * Overwritten before each picker is opened and shown in the success toast. This default text
     * is used only if a result arrives without a name having been set.
     */
    private var pendingSaveName: String = "netportal_file.pdf"
    /** يُنفذ بعد منح إذن التخزين على أندرويد 9 وما دون. */
    private var pendingDownloadAction: (() -> Unit)? = null

    // ── Location permission (الموقع الجغرافي)
    private var pendingGeoOrigin: String? = null
    /**
     * Paired with pendingGeoOrigin. Only one location request is kept at a time, so a new prompt
     * that arrives before the result replaces the older one.
     */
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null

    // ── WebRTC / camera permission (الكاميرا)
    private var pendingWebPermRequest: PermissionRequest? = null

    // ── Launchers ──────────────────────────────────────────────────────────────
    /** MainActivityCallback takes every result type; kind picks the handler (0 to 4, else saving). */
    @Suppress("UNCHECKED_CAST")
    private fun <O> resultCallback(kind: Int) = MainActivityCallback(this, kind) as ActivityResultCallback<O>

    private val storagePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(), resultCallback(0)
    )

    // يفتح نافذة اختيار مكان الحفظ.
    private fun openSaveLocationPicker(displayName: String, mimeType: String) {
        // ACTION_CREATE_DOCUMENT lets the user pick the file name and folder. The result reaches
        // saveDocumentLauncher, which reads the pendingSave fields, so callers must fill those
        // before calling here.
        val saveIntent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = if (mimeType.isBlank()) "*/*" else mimeType
            putExtra(Intent.EXTRA_TITLE, displayName)
        }
        // launch throws when no activity can handle the intent. The error message is then shown as
        // a toast instead.
        try {
            saveDocumentLauncher.launch(saveIntent)
        } catch (e: Exception) {
            android.widget.Toast.makeText(
                this, "تعذر فتح نافذة اختيار المجلد: ${e.message}",
                android.widget.Toast.LENGTH_LONG
            ).show()
        }
    }

    // يكتب الملف (من الذاكرة أو بتنزيله من الرابط) في المكان الذي اختاره المستخدم.
    private val saveDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), resultCallback(5)
    )

    /**
     * On Android 10 (Q) and later the action runs at once with no permission check. On older
     * versions it runs at once if WRITE_EXTERNAL_STORAGE is granted, or is stored and run from
     * storagePermissionLauncher after the user grants it.
     */
    private fun runWithStoragePermission(action: () -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            action()
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED
        ) {
            action()
        } else {
            pendingDownloadAction = action
            storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    // يحفظ الكوكيز للفحص الخلفي ويعيد جدولة المنبّه عند مغادرة التطبيق.
    override fun onStop() {
        // Cookies for the site root go to NotifWorker, with null if CookieManager throws, and then
        // the alarm is scheduled. Background checks can then run with the session after the
        // activity is hidden.
        super.onStop()
        NotifWorker.saveCookies(applicationContext, try {
            CookieManager.getInstance().getCookie("https://portal.example")
        } catch (e: Exception) { null })
        NotifAlarmReceiver.schedule(applicationContext)
        // The in-app poller stops while the activity is hidden; onRestart starts it again.
        notifPollerHandler.removeCallbacksAndMessages(null)
    }

    override fun onRestart() {
        super.onRestart()
        if (notifPollerStarted) {
            notifPollerStarted = false
            startForegroundNotifPoller()
        }
    }

    private val geoPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(), resultCallback(2)
    )

    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(), resultCallback(3)
    )

    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), resultCallback(1)
    )

    // ── Native bridges ─────────────────────────────────────────────────────────
    inner class NativeBioBridge {
        @android.webkit.JavascriptInterface
        fun isAvailable(): Boolean {
            val biometricManager = BiometricManager.from(this@MainActivity)
            // Returns true only when canAuthenticate reports success for BIOMETRIC_WEAK. Any other
            // status, such as no enrolled biometrics or no hardware, returns false.
            return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
                    BiometricManager.BIOMETRIC_SUCCESS
        }

        @android.webkit.JavascriptInterface
        fun authenticate(title: String, subtitle: String) {
            // JavaScript interface methods are called on a WebView background thread. The prompt
            // and evaluateJavascript must run on the main thread, so the whole body is posted
            // there.
            runOnUiThread {
                // On Android 9 (P) and later the main executor is used. Older versions get a
                // Handler-backed executor on the main looper, so callbacks always arrive on the UI
                // thread.
                val executor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ContextCompat.getMainExecutor(this@MainActivity)
                } else {
                    val handler = android.os.Handler(mainLooper)
                    Executor { command -> handler.post(command) }
                }

                val callback = object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        // The key is created once in the kt_bio preferences as "bio_" followed by
                        // the UUID's 32 hex characters without hyphens. Later successes reuse it,
                        // and it is passed to window.onNativeBioResult if the page defines that
                        // function.
                        val sharedPref = getSharedPreferences("kt_bio", Context.MODE_PRIVATE)
                        var storedKey = sharedPref.getString("bio_key", null)
                        if (storedKey == null || storedKey.isBlank()) {
                            storedKey = "bio_${UUID.randomUUID().toString().replace("-", "")}"
                            sharedPref.edit().putString("bio_key", storedKey).apply()
                        }
                        webView.evaluateJavascript(
                            "window.onNativeBioResult && window.onNativeBioResult(true, '$storedKey', '');", null
                        )
                    }

                    override fun onAuthenticationError(errCode: Int, errString: CharSequence) {
                        // Single quotes are escaped so the message cannot end the single-quoted
                        // JavaScript string it is placed in.
                        val cleanErr = errString.toString().replace("'", "\\'")
                        webView.evaluateJavascript(
                            "window.onNativeBioResult && window.onNativeBioResult(false, '', '$cleanErr');", null
                        )
                    }

                    // Called for each rejected attempt while the prompt stays open. Only a success
                    // or an error reports back to the page.
                    override fun onAuthenticationFailed() {
                        // لا إجراء عند فشل محاولة واحدة
                    }
                }

                // Blank title or subtitle values from the page are replaced with defaults. A
                // negative button text is required when device-credential fallback is not allowed.
                val promptInfoBuilder = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title.ifBlank { "نت بورتال — تأكيد البصمة" })
                    .setSubtitle(subtitle.ifBlank { "ضع إصبعك على مستشعر البصمة للمتابعة" })
                    .setNegativeButtonText("إلغاء")

                val biometricPrompt = BiometricPrompt(this@MainActivity, executor, callback)
                biometricPrompt.authenticate(promptInfoBuilder.build())
            }
        }
    }

    inner class NativeNotifBridge {
        @android.webkit.JavascriptInterface
        fun checkNow() {
            // Runs the check on a new thread, and any exception is swallowed so a call from the
            // page can never crash the app.
            Thread(MainActivityRunnable(this@MainActivity, 3)).start()
        }
    }

    inner class NativeUiBridge {
        @android.webkit.JavascriptInterface
        fun setPullToRefresh(enabled: Boolean) {
            // View state changes on the UI thread. Disabling also stops a spinner that is already
            // running, so it cannot keep spinning with refresh turned off.
            runOnUiThread {
                pullToRefreshAllowed = enabled
                swipeRefresh.isEnabled = enabled && webView.scrollY == 0
                if (!enabled && swipeRefresh.isRefreshing) {
                    swipeRefresh.isRefreshing = false
                }
            }
        }
    }

    // ── Downloads ──────────────────────────────────────────────────────────────
    // Blob/data URLs exist only inside the page, so JS converts them to base64 and
    // hands them here; regular http(s) URLs are downloaded natively to the chosen location.
    inner class NativeDownloadBridge {
        @android.webkit.JavascriptInterface
        fun saveBase64File(dataUrlOrBase64: String, rawFileName: String, rawMime: String) {
            runOnUiThread {
                try {
                    // A data URL such as "data:application/pdf;base64,QUJD" yields "QUJD" after
                    // the first comma. Plain base64 has no comma and is used as it is.
                    val isDataUrl = dataUrlOrBase64.contains(",")
                    val base64Data = if (isDataUrl) {
                        dataUrlOrBase64.substringAfter(",")
                    } else {
                        dataUrlOrBase64
                    }
                    // Invalid base64 makes decode throw. The catch below shows that as a toast and
                    // no picker opens.
                    val bytes = Base64.decode(base64Data, Base64.DEFAULT)

                    var mimeType = rawMime
                    if (mimeType.isBlank()) mimeType = "application/pdf"

                    // The extension comes from the MIME type. For example, name "report" with
                    // "application/pdf" becomes "report.pdf", while "a.PDF" is kept as it is
                    // because the check ignores case. Other types add nothing.
                    val extension = when {
                        mimeType.contains("pdf") -> ".pdf"
                        mimeType.contains("csv") -> ".csv"
                        else -> ""
                    }
                    var fileName = rawFileName
                    // A blank name becomes "netportal_" plus the current epoch milliseconds and
                    // the extension.
                    if (fileName.isBlank()) fileName = "netportal_${System.currentTimeMillis()}$extension"
                    if (extension.isNotEmpty() && !fileName.endsWith(extension, ignoreCase = true)) {
                        fileName += extension
                    }

                    // نُجهز الملف في الذاكرة ثم نفتح مربع اختيار مجلد الحفظ.
                    pendingSaveBytes = bytes
                    // Clearing the URL makes the picker result write the staged bytes, not
                    // download anything.
                    pendingSaveUrl = null
                    pendingSaveName = fileName
                    openSaveLocationPicker(fileName, mimeType)
                } catch (e: Exception) {
                    android.widget.Toast.makeText(
                        this@MainActivity,
                        "فشل تجهيز الملف: ${e.message}",
                        android.widget.Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }

    inner class NativeAppLauncherBridge {
        @android.webkit.JavascriptInterface
        fun openMikrotikApp() {
            runOnUiThread(MainActivityRunnable(this@MainActivity, 2))
        }
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────────
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must provide every view id looked up below. findViewById on lateinit fields
        // fails at first use if one is missing.
        setContentView(R.layout.activity_main)

        // ضبط الـ WebView
        webView = findViewById(R.id.webView)

        // Scrollbars and overscroll glow are turned off so the page looks like a native screen.
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.overScrollMode = android.view.View.OVER_SCROLL_NEVER
        webView.isHapticFeedbackEnabled = true

        swipeRefresh = findViewById(R.id.swipeRefresh)
        offlineLayout = findViewById(R.id.offlineLayout)
        splashOverlay = findViewById(R.id.splashOverlay)

        // ── Premium Splash: يظهر فوق الويب فورًا حتى تكتمل شروط الإزالة ──
        splashOverlay.visibility = android.view.View.VISIBLE
        // minSplashElapsed is true from the start, so the splash waits only for pageReady.
        splashDismissed = false
        minSplashElapsed = true
        // Looked up as nullable, so every later status update uses ?. and does nothing when the
        // view is absent.
        val splashStatusText: TextView? = findViewById(R.id.splashStatusText)
        val splashVersionText = findViewById<TextView>(R.id.splashVersionText)
        val splashRetryButton = findViewById<Button>(R.id.btnRetry)
        splashVersionText.text = "NetPortal • v${BuildConfig.VERSION_NAME}"

        // حشوة بمقدار أشرطة النظام
        ViewCompat.setOnApplyWindowInsetsListener(swipeRefresh) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Pads the refresh container by the system bar insets so the page is not drawn under
            // the status or navigation bar. The insets are returned unconsumed for child views.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        swipeRefresh.setColorSchemeColors(
            0xFF6C2EF9.toInt(), // purple accent
            0xFF10B981.toInt(), // green
        )
        // A pull reloads the page, or after a failed load (the blank page is showing) loads
        // lastTargetUrl again. The spinner is stopped later in onPageFinished or onReceivedError.
        swipeRefresh.setOnRefreshListener {
            if (hasErrorOnCurrentLoad) webView.loadUrl(lastTargetUrl) else webView.reload()
        }
        // Refresh stays enabled only at scroll position 0. Otherwise a downward drag in the middle
        // of the page would trigger a reload instead of scrolling.
        webView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            swipeRefresh.isEnabled = pullToRefreshAllowed && scrollY == 0
        }

        // Allow third-party cookies
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are enabled per WebView, so this call needs the webView
            // instance.
            setAcceptThirdPartyCookies(webView, true)
        }

        webView.settings.apply {
            // JavaScript is required for the bridges, the blob download script and the back-button
            // script. File access is off and mixed HTTP content is never loaded.
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = false
            setGeolocationEnabled(true)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // تعطيل التكبير وإخفاء أزرار التكبير
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            // textZoom 100 ignores the system font scale, so the page layout does not shift.
            textZoom = 100 // تثبيت حجم الخط بغض النظر عن إعدادات النظام
            // User-Agent suffix identifying the app
            userAgentString = "$userAgentString CalneNiaApp/${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
        }

        // The second argument of each call is the window object name the page uses. The bridges
        // are inner classes so they can reach the activity's views and fields.
        webView.addJavascriptInterface(NativeBioBridge(), "CalneNiaNativeBio")
        webView.addJavascriptInterface(NativeNotifBridge(), "CalneNiaNativeNotif")
        webView.addJavascriptInterface(NativeDownloadBridge(), "CalneNiaNativeDownload")
        webView.addJavascriptInterface(NativeAppLauncherBridge(), "CalneNiaNativeApp")
        webView.addJavascriptInterface(NativeUiBridge(), "CalneNiaUi")

        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            var safeMimeType = mimeType
            // A missing or generic octet-stream type is treated as PDF. For example, a report
            // served as application/octet-stream gets a .pdf name and a PDF picker type.
            if (safeMimeType.isNullOrBlank() || safeMimeType == "application/octet-stream") {
                safeMimeType = "application/pdf"
            }
            // guessFileName builds a name from the URL, the Content-Disposition header and the
            // MIME type. A blank result becomes a timestamped .pdf name.
            var suggestedName = URLUtil.guessFileName(url, contentDisposition, safeMimeType)
            if (suggestedName.isNullOrBlank()) {
                suggestedName = "netportal_${System.currentTimeMillis()}.pdf"
            }

            if (url.startsWith("blob:") || url.startsWith("data:")) {
                // Blob URLs live only inside the WebView's JS heap, so they must be
                // converted to base64 in JS and handed to the native saver.
                val safeUrl = url.replace("'", "\\'")
                // The script fetches the blob, reads it as a data URL of the form
                // "data:type;base64,..." and passes it to saveBase64File, which splits it at the
                // comma. The blob's own type is preferred over the listener's type, and fetch
                // failures are ignored.
                val script = """
                    (function(){
                        fetch('${safeUrl}')
                            .then(function(r){ return r.blob(); })
                            .then(function(b){
                                var reader = new FileReader();
                                reader.onloadend = function(){
                                    if (window.CalneNiaNativeDownload) {
                                        window.CalneNiaNativeDownload.saveBase64File(reader.result || '', '${suggestedName.replace("'", "\\'")}', b.type || '${safeMimeType.replace("'", "\\'")}');
                                    }
                                };
                                reader.readAsDataURL(b);
                            })
                            .catch(function(){});
                    })();
                """.trimIndent()
                webView.evaluateJavascript(script, null)
            } else {
                // For http(s) URLs, staged bytes are cleared and the URL, its cookies and the user
                // agent are stored. The download itself starts only after the user picks a
                // location.
                pendingSaveBytes = null
                pendingSaveUrl = url
                pendingSaveCookies = CookieManager.getInstance().getCookie(url)
                pendingSaveUserAgent = userAgent
                pendingSaveName = suggestedName
                openSaveLocationPicker(suggestedName, safeMimeType)
            }
        }

        webView.webViewClient = object : WebViewClient() {

            // Keep the site's own navigation in-app. يفتح الروابط الخارجية وملفات الـ APK خارج التطبيق.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // With no request URL, false lets the WebView load it normally.
                val uri = request?.url ?: return false
                val host = uri.host ?: ""
                val path = (uri.path ?: "").lowercase(Locale.ROOT)
                // The path is lowercased first, so "/files/App.APK" also counts as an APK.
                val isApk = path.endsWith(".apk")

                // أي رابط خارج نطاق الموقع أو ملف APK يُفتح عبر تطبيق خارجي
                val isSiteHost = host.equals("portal.example", ignoreCase = true) ||
                        host.endsWith(".portal.example", ignoreCase = true)
                // Other hosts and APK files go to an external app. Returning true stops the
                // WebView; if no app can open the link, only a site APK is left to the WebView
                // (its download listener), so no outside page loads beside the bridges.
                if (!isSiteHost || isApk) {
                    return try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                        true
                    } catch (e: Exception) {
                        !isSiteHost
                    }
                }
                // False keeps site pages inside this WebView.
                return false
            }

            // أمان: لو حدث Commit للصفحة ولم يكن فيها خطأ، نُخفي رسالة انقطاع الشبكة أولاً
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                // The commit event can arrive before onPageFinished, so an error-free site page
                // can hide the offline layout and fade the splash sooner.
                if (!hasErrorOnCurrentLoad && url != null && url.contains("portal.example")) {
                    offlineLayout.visibility = android.view.View.GONE
                    pageReady = true
                    tryDismissSplash()
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // flush writes cookies to storage so the session survives the process and the
                // worker can read it.
                CookieManager.getInstance().flush()
                if (url != null && url.contains("portal.example")) {
                    // Save session cookies for the background worker
                    if (!hasErrorOnCurrentLoad) {
                        // A clean finish resets the retry budget, hands fresh cookies to the
                        // worker, syncs the messaging token, stops the spinner and marks the page
                        // ready.
                        loadRetryCount = 0 // إعادة ضبط عدّاد المحاولات بعد النجاح
                        NotifWorker.saveCookies(applicationContext, CookieManager.getInstance().getCookie("https://portal.example"))
                        CalneNiaMessagingService.syncToken(applicationContext)
                        swipeRefresh.isRefreshing = false
                        offlineLayout.visibility = android.view.View.GONE
                        pageReady = true
                        tryDismissSplash()
                    }
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                if (url != null && url.contains("portal.example")) {
                    // A new site load clears the error flag and becomes the retry target.
                    // about:blank does not match the host, so the error page neither clears the
                    // flag nor replaces the target.
                    hasErrorOnCurrentLoad = false
                    lastTargetUrl = url
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: android.webkit.WebResourceError?
            ) {
                // Only main-frame failures count. Failed images or scripts inside a loaded page
                // are ignored.
                if (request?.isForMainFrame == true) {
                    hasErrorOnCurrentLoad = true
                    swipeRefresh.isRefreshing = false
                    // The failed URL is reused if it is on the site; otherwise lastTargetUrl is
                    // retried.
                    val failedUrl = request.url?.toString()?.takeIf { it.contains("portal.example") } ?: lastTargetUrl
                    
                    // إخفاء صفحة الخطأ الافتراضية
                    view?.loadUrl("about:blank")
                    
                    // Failures 1, 2 and 3 raise the count to 1, 2 and 3, and each reloads after
                    // 1.8 s. The fourth failure finds the count at 3, shows the offline layout and
                    // sets pageReady so the splash fades to reveal it.
                    if (loadRetryCount < 3) {
                        loadRetryCount++
                        // نعيد المحاولة حتى 3 مرات مع عرض الحالة على شاشة البداية
                        splashStatusText?.text = "الاتصال بطيء، جاري إعادة المحاولة ($loadRetryCount/3)..."
                        view?.postDelayed(ActivityStringRunnable(this@MainActivity, failedUrl, 1), 1800L)
                    } else {
                        offlineLayout.visibility = android.view.View.VISIBLE
                        pageReady = true
                        tryDismissSplash()
                    }
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {

            // ── Location prompt ────────────────────────────────────────────────
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?, callback: GeolocationPermissions.Callback?
            ) {
                // With fine location already granted, the origin is allowed at once. Otherwise the
                // callback is stored and both location permissions are requested;
                // geoPermissionLauncher answers it.
                if (ContextCompat.checkSelfPermission(
                        this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    callback?.invoke(origin, true, false)
                } else {
                    pendingGeoOrigin = origin
                    pendingGeoCallback = callback
                    geoPermissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                }
            }

            // ── Camera (WebRTC) ────────────────────────────────────────────────
            override fun onPermissionRequest(request: PermissionRequest?) {
                // A null request is ignored.
                request ?: return
                if (ContextCompat.checkSelfPermission(
                        this@MainActivity, Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // With camera access already held, every resource the page asked for is
                    // granted immediately.
                    request.grant(request.resources)
                } else {
                    pendingWebPermRequest = request
                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                }
            }

            // ── File upload (المرفقات) ─────────────────────────────────────────
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Any earlier unanswered chooser is completed with null before the new callback is
                // stored, so that request is not left waiting.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback

                return try {
                    // نستخدم نية الاختيار من الصفحة، أو اختيار صورة عند غيابها
                    val intent = fileChooserParams?.createIntent() ?: run {
                        Intent(Intent.ACTION_GET_CONTENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "image/*"
                        }
                    }
                    fileChooserLauncher.launch(Intent.createChooser(intent, "اختر ملفاً"))
                    true
                } catch (e: Exception) {
                    // If launching fails, the callback is dropped and false tells the WebView no
                    // chooser was shown.
                    this@MainActivity.filePathCallback = null
                    false
                }
            }
        }

        // Resets the retry budget and error flag, hides the offline layout and brings the splash
        // back at full opacity. splashDismissed is false again, so the next ready event fades it
        // out.
        splashRetryButton.setOnClickListener {
            loadRetryCount = 0
            hasErrorOnCurrentLoad = false
            offlineLayout.visibility = android.view.View.GONE
            splashStatusText?.text = "جاري التحميل..."
            splashDismissed = false
            splashOverlay.alpha = 1f
            splashOverlay.visibility = android.view.View.VISIBLE
            webView.loadUrl(lastTargetUrl)
        }

        // ── BackPressedDispatcher ──────────────────────────────────────────
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The script closes the topmost page layer in order: select overlay, dialog, sheet,
            // then a non-home screen. It returns 'handled' when it closed one and 'root'
            // otherwise.
            override fun handleOnBackPressed() {
                webView.evaluateJavascript(
                    """(function(){
    try {
        var selOv = document.getElementById('ktSelectOverlay');
        if (selOv && selOv.classList.contains('open')) {
            selOv.classList.remove('open');
            return 'handled';
        }
        if (typeof Swal !== 'undefined' && Swal.isVisible()) { Swal.close(); return 'handled'; }
        var sh = document.getElementById('appSheet');
        if (sh && sh.classList.contains('open')) {
            if (typeof closeSheet === 'function') closeSheet();
            else sh.classList.remove('open');
            return 'handled';
        }
        if (typeof _currentScreen !== 'undefined' && _currentScreen && _currentScreen !== 'home') {
            if (typeof navBack === 'function') navBack();
            else if (typeof navTo === 'function') navTo('home', false);
            return 'handled';
        }
    } catch(e) {}
    return 'root';
})();""",
                    { result ->
                        if (result == "\"handled\"") {
                            // JS خبّأ Modal/Sheet — لا تفعل شيئاً
                        } else if (webView.canGoBack()) {
                            // evaluateJavascript returns a JSON-encoded result, hence the
                            // comparison with "\"handled\"". A result of 'root', or a null from a
                            // failed script, falls back to WebView history.
                            webView.goBack()
                        } else {
                            val now = System.currentTimeMillis()
                            // For example, a press at 10000 ms shows the toast, and a press at
                            // 11500 ms (1500 ms later) finishes. A press at 12500 ms instead
                            // starts a new window.
                            if (now - lastBackPressMs < 2000) {
                                finish()
                            } else {
                                lastBackPressMs = now
                                Toast.makeText(
                                    this@MainActivity,
                                    "اضغط مرة أخرى للخروج من التطبيق",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                )
            }
        })

        // The first load starts only after the clients and listeners are set, so its page events
        // are handled.
        webView.loadUrl(lastTargetUrl)

        // ── طلب إذن الإشعارات وجدولة الفحص الخلفي ──────────────────────────
        requestNotifPermissionAndSchedule()
    }

    /**
     * Each time the activity returns to the foreground, a notification check runs on a background
     * thread with exceptions ignored.
     */
    override fun onResume() {
        super.onResume()
        Thread(MainActivityRunnable(this, 0)).start()
    }

    // ── إشعارات: طلب الإذن (Android 13+) + جدولة الفحص الخلفي ────────────
    private val notifPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(), resultCallback(4)
    )

    /**
     * The channel is created first. On Android 13 and later, scheduling waits for the
     * POST_NOTIFICATIONS grant, and a denial schedules nothing; older versions schedule at once.
     */
    private fun requestNotifPermissionAndSchedule() {
        NotifWorker.ensureChannel(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val perm = Manifest.permission.POST_NOTIFICATIONS
            if (ContextCompat.checkSelfPermission(this, perm) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED) {
                notifPermissionLauncher.launch(perm)
                return
            }
        }
        scheduleBackgroundNotifs()
    }

    /**
     * Sets up all three check paths: the periodic worker, the alarm and the in-app poller.
     */
    private fun scheduleBackgroundNotifs() {
        NotifWorker.schedulePeriodic(applicationContext)
        NotifAlarmReceiver.schedule(applicationContext)
        startForegroundNotifPoller()
    }

    // يفحص الإشعارات دوريًا ما دام التطبيق ظاهرًا.
    private var notifPollerStarted = false
    private val notifPollerHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private fun startForegroundNotifPoller() {
        // The flag makes repeated calls start only one poller chain; onStop removes the chain.
        if (notifPollerStarted) return
        notifPollerStarted = true
        val tick = object : Runnable {
            override fun run() {
                Thread(MainActivityRunnable(this@MainActivity, 4)).start()
                // The runnable posts itself again, so after a first delay of 1 s a new check
                // thread starts every 5 s until onStop.
                notifPollerHandler.postDelayed(this, 5000L) // كل 5 ثوانٍ
            }
        }
        notifPollerHandler.postDelayed(tick, 1000L)
    }

    // ── Premium Splash: يزيل شاشة البداية بتلاشٍ عند جاهزية الصفحة ──
    private fun tryDismissSplash() {
        // Does nothing once dismissed or while either condition is false. The overlay fades over
        // 350 ms and is then set to GONE, so it leaves the layout.
        if (splashDismissed) return
        if (!pageReady || !minSplashElapsed) return
        splashDismissed = true
        splashOverlay.animate()
            .alpha(0f)
            .setDuration(350L)
            .withEndAction(MainActivityRunnable(this, 1))
            .start()
    }

    companion object {
        @JvmStatic
        fun onStoragePermissionResult(activity: MainActivity, granted: Boolean) = with(activity) {
            if (granted) {
                // Runs the action that runWithStoragePermission stored before asking. A denial shows a
                // toast instead.
                pendingDownloadAction?.invoke()
            } else {
                android.widget.Toast.makeText(
                    this,
                    "يرجى السماح بصلاحية التخزين لتنزيل الملف",
                    android.widget.Toast.LENGTH_LONG
                ).show()
            }
            // Cleared after either outcome, so a later grant can never replay an older download.
            pendingDownloadAction = null
        }

        @JvmStatic
        fun onSaveDocumentResult(activity: MainActivity, result: ActivityResult) = with(activity) {
            val uri = result.data?.data
            // Copies every pending value into a local and clears the fields before anything else. The
            // worker thread therefore uses the values from this request even if a new download refills
            // the fields, and a cancelled picker leaves nothing behind.
            val bytesSnapshot = pendingSaveBytes
            val urlSnapshot = pendingSaveUrl
            val cookiesSnapshot = pendingSaveCookies
            val userAgentSnapshot = pendingSaveUserAgent
            val nameSnapshot = pendingSaveName
            pendingSaveBytes = null
            pendingSaveUrl = null
            pendingSaveCookies = null
            pendingSaveUserAgent = null

            // Data is written only when the user confirmed a location. A cancel drops the snapshot.
            if (result.resultCode == RESULT_OK && uri != null) {
                // Disk and network work runs off the main thread, where Android forbids network calls.
                // Results come back to the UI thread through runOnUiThread.
                Thread {
                    try {
                        contentResolver.openOutputStream(uri)?.use { out ->
                            when {
                                // In-memory bytes from the blob/data path take priority. The URL
                                // branch runs only when no bytes were staged.
                                bytesSnapshot != null -> out.write(bytesSnapshot)
                                urlSnapshot != null && urlSnapshot.isNotBlank() -> {
                                    val connection = URL(urlSnapshot).openConnection() as HttpURLConnection
                                    // Sends the WebView's cookies and user agent, so the server sees
                                    // the same session that started the download.
                                    if (!cookiesSnapshot.isNullOrBlank()) {
                                        connection.setRequestProperty("Cookie", cookiesSnapshot)
                                    }
                                    if (!userAgentSnapshot.isNullOrBlank()) {
                                        connection.setRequestProperty("User-Agent", userAgentSnapshot)
                                    }
                                    // The connection gets 30 s to connect and 60 s for each read.
                                    connection.connectTimeout = 30000
                                    connection.readTimeout = 60000
                                    connection.inputStream.use { input ->
                                        val buffer = ByteArray(8192)
                                        var read: Int
                                        // read returns -1 at end of stream, which ends the loop. For
                                        // example, a 20000-byte body is copied as 8192, 8192 and 3616
                                        // bytes.
                                        while (input.read(buffer).also { read = it } >= 0) {
                                            out.write(buffer, 0, read)
                                        }
                                    }
                                    connection.disconnect()
                                }
                            }
                        }
                        runOnUiThread(ActivityStringRunnable(this, nameSnapshot, 0))
                    } catch (e: Exception) {
                        runOnUiThread {
                            android.widget.Toast.makeText(
                                this, "فشل حفظ الملف: ${e.message}",
                                android.widget.Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }.start()
            }
        }

        @JvmStatic
        fun onGeoPermissionResult(activity: MainActivity, result: Map<String, Boolean>) = with(activity) {
            val granted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                          result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            // Either fine or coarse location counts as granted. retain=false means the WebView does
            // not remember the answer for that origin.
            pendingGeoCallback?.invoke(pendingGeoOrigin, granted, false)
            pendingGeoCallback = null
            pendingGeoOrigin = null
        }

        @JvmStatic
        fun onCameraPermissionResult(activity: MainActivity, granted: Boolean) = with(activity) {
            val req = pendingWebPermRequest
            // If the camera permission was granted, every resource the page requested is granted.
            // Otherwise the request is denied, and nothing happens when no request was pending.
            if (granted && req != null) req.grant(req.resources)
            else req?.deny()
            pendingWebPermRequest = null
        }

        @JvmStatic
        fun onFileChooserResult(activity: MainActivity, result: ActivityResult) = with(activity) {
            val results = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
        }

        @JvmStatic
        fun onNotifPermissionResult(activity: MainActivity, granted: Boolean) = with(activity) {
            if (granted) scheduleBackgroundNotifs()
        }

        @JvmStatic
        fun showSaveSuccess(activity: MainActivity, nameSnapshot: String) {
            android.widget.Toast.makeText(
                activity, "تم حفظ الملف بنجاح: $nameSnapshot",
                android.widget.Toast.LENGTH_LONG
            ).show()
        }

        @JvmStatic
        fun reloadFailedUrl(activity: MainActivity, failedUrl: String) {
            activity.webView.loadUrl(failedUrl)
        }

        @JvmStatic
        fun hideSplashOverlay(activity: MainActivity) {
            activity.splashOverlay.visibility = android.view.View.GONE
        }

        /** The notification check of the CalneNiaNativeNotif bridge, with exceptions ignored. */
        @JvmStatic
        fun checkAndNotifyNow(activity: MainActivity) {
            try {
                NotifWorker.checkAndNotify(activity.applicationContext)
            } catch (e: Exception) {
            }
        }

        @JvmStatic
        fun checkNotificationsOnResume(activity: MainActivity) = checkAndNotifyNow(activity)

        @JvmStatic
        fun pollNotifications(activity: MainActivity) = checkAndNotifyNow(activity)

        @JvmStatic
        fun openApp(activity: MainActivity) = with(activity) {
            // getLaunchIntentForPackage returns null when that package is not installed or has
            // no launcher activity.
            val packageName = "com.mikrotik.android.tikapp"
            val pm = packageManager
            var launchIntent = pm.getLaunchIntentForPackage(packageName)

            if (launchIntent != null) {
                // NEW_TASK makes the other app open in its own task, not on top of this
                // activity's stack.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            } else {
                // محاولة استخدام تطبيق السوق (Play Store) مباشرة بدلاً من المتصفح
                try {
                    // The market: scheme opens the store app directly. If no activity handles
                    // it, the exception is caught and the https store page is used instead;
                    // return skips the startActivity below on success.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                    return@with
                } catch (e: Exception) {
                    // خيار بديل في حال فشل فتح تطبيق السوق، نفتح المتصفح
                    launchIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                }
            }

            startActivity(launchIntent)
        }
    }
}
