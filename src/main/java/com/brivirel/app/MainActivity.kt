/*
 * Wraps a web app in one activity with two WebViews: a main view that opens START_URL, and a
 * document viewer shown as an overlay with zoom enabled. onCreate binds the views and gives both
 * WebViews the same settings through configureWebView. It also attaches the JavaScript bridge,
 * download listeners and web and chrome clients, each built with an integer argument, then
 * restores saved state, shows the offline overlay or loads the start page. routeUrl sends non-HTTP
 * schemes and hosts that are not allowed to other apps, and splits same-site pages between the two
 * views. startDownload hands files to DownloadManager, while saveExportFile writes bytes itself
 * and then posts a task on the UI thread.
 */
package com.brivirel.app

import app.webview.ActivityActionTask
import app.webview.BackCallbackRegistry
import app.webview.DownloadSnackbarTask
import app.webview.DownloadStartListener
import app.webview.FileChooserCallback
import app.webview.MainWebChromeClient
import app.webview.MainWebViewClient
import app.webview.ReloadClickListener
import app.webview.UrlLoadTask

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowInsetsControllerCompat

import com.google.android.material.button.MaterialButton

import java.io.File
import java.io.FileOutputStream
import java.util.Locale

class MainActivity : AppCompatActivity() {
    /**
     * Main-thread handler for the delayed task posted in onCreate; onDestroy clears everything
     * still queued on it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    lateinit var webView: WebView
    lateinit var topProgressBar: ProgressBar
    lateinit var splashOverlay: View
    lateinit var offlineOverlay: View
    lateinit var documentOverlay: View
    private lateinit var documentWebView: WebView
    lateinit var docTitle: TextView
    lateinit var docProgressBar: ProgressBar
    lateinit var rootContainer: View

    @JvmField var filePathCallback: ValueCallback<Array<Uri>>? = null
    @JvmField var pendingUri: Uri? = null
    /**
     * WebView permission request waiting for the runtime permission dialog; permissionLauncher
     * takes it and clears it when the dialog returns.
     */
    @JvmField var pendingPermissionRequest: PermissionRequest? = null
    /**
     * Guards hideSplash so the fade starts only once, although onCreate, retryLoad and other
     * callers may each trigger it.
     */
    private var splashDismissed = false
    // Cleared when a main-view load starts, set by a main-frame error (read by MainWebViewClient)
    @JvmField var mainFrameError = false
    var mainPageLoaded = false
    var lastBackPressTime = 0L

    /**
     * Registered at field initialisation because activity result launchers must be registered
     * before the activity reaches STARTED; results go to a FileChooserCallback built with argument
     * 0.
     */
    @JvmField val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        FileChooserCallback(this, 0)::onActivityResult
    )

    @JvmField val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val request = pendingPermissionRequest
        // The field is cleared before answering so a later request is never answered with this
        // result.
        pendingPermissionRequest = null
        if (request != null) {
            // The request is granted only if every requested permission was granted; an empty
            // result map counts as a denial.
            if (result.isNotEmpty() && result.values.all { it }) {
                // Grants all resources the page asked for in one call.
                request.grant(request.resources)
            } else {
                request.deny()
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface", "WebViewClient")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Both flags false means light system bar icons, i.e. the bars are treated as having a
        // dark background.
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = false
        insetsController.isAppearanceLightNavigationBars = false

        rootContainer = findViewById(R.id.contentContainer)
        webView = findViewById(R.id.webView)
        topProgressBar = findViewById(R.id.loadingBar)
        splashOverlay = findViewById(R.id.splashOverlay)
        offlineOverlay = findViewById(R.id.offlineOverlay)
        documentOverlay = findViewById(R.id.documentOverlay)
        documentWebView = findViewById(R.id.documentWebView)
        docTitle = findViewById(R.id.docTitle)
        docProgressBar = findViewById(R.id.docProgressBar)

        // All three buttons use the same listener class, each built with a distinct integer
        // argument.
        findViewById<MaterialButton>(R.id.retryButton).setOnClickListener(ReloadClickListener(this, 0))
        findViewById<MaterialButton>(R.id.closeDocumentButton).setOnClickListener(ReloadClickListener(this, 1))
        findViewById<MaterialButton>(R.id.printDocumentButton).setOnClickListener(ReloadClickListener(this, 2))

        configureWebView(webView)
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        // Page scripts reach the inner bridge class under the global name AndroidAppBridge; only
        // methods marked JavascriptInterface are callable.
        webView.addJavascriptInterface(AndroidAppBridge(), "AndroidAppBridge")
        webView.setDownloadListener(DownloadStartListener(this, 0))
        // The main view's clients are built with argument 1 and the document viewer's with
        // argument 0.
        webView.webViewClient = MainWebViewClient(this, 1)
        webView.webChromeClient = MainWebChromeClient(this, 1)

        configureWebView(documentWebView)
        // Must follow configureWebView, which turns zoom controls off; reversing the order would
        // disable pinch zoom in the viewer.
        documentWebView.settings.builtInZoomControls = true
        documentWebView.settings.displayZoomControls = false
        documentWebView.addJavascriptInterface(AndroidAppBridge(), "AndroidAppBridge")
        documentWebView.setDownloadListener(DownloadStartListener(this, 1))
        documentWebView.webViewClient = MainWebViewClient(this, 0)
        documentWebView.webChromeClient = MainWebChromeClient(this, 0)

        onBackPressedDispatcher.addCallback(this, BackCallbackRegistry(this))

        // Runs after SPLASH_DELAY_MS (5000 ms) whether or not the page has finished loading.
        mainHandler.postDelayed(
            ActivityActionTask(this, 1),
            SPLASH_DELAY_MS
        )

        // After recreation the WebView history is restored instead of reloading START_URL. When
        // offline at launch nothing is loaded at all, and the offline overlay stays up until a
        // retry.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
            hideSplash()
        } else if (!isNetworkAvailable()) {
            hideSplash()
            offlineOverlay.visibility = View.VISIBLE
        } else {
            offlineOverlay.visibility = View.GONE
            webView.loadUrl(START_URL)
        }
    }

    override fun onDestroy() {
        // Pending tasks are removed first so none runs against a WebView that is already
        // destroyed.
        mainHandler.removeCallbacksAndMessages(null)
        documentWebView.destroy()
        webView.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Writes in-memory cookies to storage before the app may be killed; only the main WebView
        // is paused here, not the document viewer.
        CookieManager.getInstance().flush()
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the main view's history is saved, so an open document viewer is not restored after
        // recreation.
        webView.saveState(outState)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(view: WebView) {
        val settings = view.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.setSupportMultipleWindows(true)
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.mediaPlaybackRequiresUserGesture = false
        settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
        // Appends a fixed suffix to the current user agent; calling this twice on the same view
        // would append it twice.
        settings.userAgentString = settings.userAgentString + " DemoAppAndroid/2.0"
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Accepting cookies is a global CookieManager setting, while third-party cookies are
        // enabled per view, so this runs once for each WebView.
        cookieManager.setAcceptThirdPartyCookies(view, true)
    }

    /**
     * Reloads the current main page when a network is found; otherwise the offline overlay is
     * shown again.
     */
    private fun retryLoad() {
        offlineOverlay.visibility = View.GONE
        if (!splashDismissed) hideSplash()
        topProgressBar.visibility = View.VISIBLE

        if (isNetworkAvailable()) {
            webView.reload()
        } else {
            offlineOverlay.visibility = View.VISIBLE
        }
    }

    fun hideSplash() {
        if (splashDismissed) return
        splashDismissed = true
        // Fades the overlay out over SPLASH_FADE_MS (240 ms), then runs an ActivityActionTask
        // built with argument 2.
        splashOverlay.animate()
            .alpha(0f)
            .setDuration(SPLASH_FADE_MS)
            .withEndAction(ActivityActionTask(this, 2))
            .start()
    }

    /**
     * A missing system service counts as online so loading is not blocked. No active network or no
     * capabilities counts as offline. The INTERNET capability says nothing about whether the
     * connection was validated.
     */
    fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun hideDocumentViewer() {
        documentOverlay.visibility = View.GONE
        // Loading about:blank stops the current document, so the next open does not briefly show
        // the previous page.
        documentWebView.loadUrl("about:blank")
    }

    /**
     * Handles a navigation: other schemes and foreign hosts open outside the app; own pages load in
     * the document viewer (documents, PDFs, reports, exports) or the main view when [openTopLevelDocumentInViewer]
     * is set, else they are left to the WebView.
     */
    fun routeUrl(uri: Uri, openTopLevelDocumentInViewer: Boolean): Boolean {
        // Examples: a mailto: link has scheme "mailto" and opens externally. An https URL with no
        // host gets host "" and also opens externally. An allowed host with path "/api/Export/42"
        // becomes "/api/export/42" and opens in the viewer when the flag is set. With the flag
        // false, any allowed URL returns false.
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: ""
        val url = uri.toString()
        if (scheme != "http" && scheme != "https") {
            openExternally(uri)
            return true
        }
        val host = uri.host?.lowercase(Locale.ROOT) ?: ""
        if (!isAllowedHost(host)) {
            openExternally(uri)
            return true
        }
        if (openTopLevelDocumentInViewer) {
            val path = uri.path?.lowercase(Locale.ROOT) ?: ""
            // Plain substring tests on the lowercased path: "/files/Q1.PDF" matches through
            // ".pdf", while "/documents/x" does not match "/document/".
            if (path.contains("/document/") || path.endsWith(".pdf") || path.contains("rapport") || path.contains("export")) {
                docTitle.text = getString(R.string.document_title)
                documentOverlay.visibility = View.VISIBLE
                docProgressBar.visibility = View.VISIBLE
                documentWebView.loadUrl(url)
                return true
            }
            // Same-site pages that are not documents replace the main view's page, and true is
            // returned either way.
            webView.loadUrl(url)
            return true
        }
        return false
    }

    fun openExternally(uri: Uri) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // NEW_TASK lets the target app open in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "Aucune application trouvée pour ouvrir ce lien.", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            Toast.makeText(this, "Impossible d'ouvrir ce lien.", Toast.LENGTH_SHORT).show()
        }
    }

    fun printDocument(title: String) {
        // Prints whichever view is on screen: the document viewer while its overlay is visible,
        // otherwise the main view.
        val targetView = if (documentOverlay.visibility == View.VISIBLE) {
            documentWebView
        } else {
            webView
        }
        val printManager = getSystemService(Context.PRINT_SERVICE) as? PrintManager
        if (printManager == null) {
            Toast.makeText(this, "Service d'impression indisponible.", Toast.LENGTH_SHORT).show()
            return
        }
        // A blank or whitespace-only title falls back to a fixed name, used both for the adapter
        // and for the print job.
        val cleanTitle = if (title.isBlank()) "DEMO APP Document" else title
        val printAdapter = targetView.createPrintDocumentAdapter(cleanTitle)
        // Requests A4 paper with no minimum margins.
        val attributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()
        printManager.print(cleanTitle, printAdapter, attributes)
    }

    fun startDownload(url: String, userAgent: String, contentDisposition: String?, mimetype: String?) {
        // DownloadManager.Request accepts only http and https URIs, so blob and data URLs would
        // throw here and be handed to openExternally; they are ignored instead.
        if (url.startsWith(BLOB_PREFIX) || url.startsWith(DATA_PREFIX)) return

        try {
            // Name comes from Content-Disposition when present, otherwise from the URL and MIME
            // type.
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimetype)
                // Forwards the WebView's cookies and user agent so the server sees the download as
                // part of the same session.
                val cookies = CookieManager.getInstance().getCookie(url)
                if (!cookies.isNullOrBlank()) addRequestHeader("Cookie", cookies)
                addRequestHeader("User-Agent", userAgent)
                setTitle(fileName)
                setDescription("Téléchargement DEMO APP")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }
            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)
            Toast.makeText(this, getString(R.string.download_started), Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            openExternally(Uri.parse(url))
        }
    }

    fun saveExportFile(bytes: ByteArray, fileName: String, mimeType: String) {
        // Every character outside letters, digits, dot, underscore and dash becomes "_", so
        // "rapport été.csv" becomes "rapport__t_.csv" and slashes cannot form a path. The length
        // is kept, so the fallback applies only to an empty name.
        val safeName = Regex("[^a-zA-Z0-9._-]").replace(fileName, "_").ifBlank { "export_demo.csv" }
        // Text after the last dot, lowercased: "a.b.CSV" gives "csv"; a name without a dot gives
        // "".
        val extension = safeName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        // Parameters are dropped, so "text/csv; charset=utf-8" becomes "text/csv". The extension
        // lookup runs only when nothing is left, and "application/octet-stream" is the last
        // fallback.
        val resolvedMime = mimeType.substringBefore(';').ifBlank {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
        }

        val savedUri: Uri? = try {
            // From Android Q the file goes into the shared Downloads collection through
            // MediaStore, with no storage permission involved.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The MediaStore entry stays pending until the bytes are written
                val values = ContentValues()
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
                values.put(MediaStore.MediaColumns.MIME_TYPE, resolvedMime)
                values.put(MediaStore.MediaColumns.IS_PENDING, 1)
                val resolver = contentResolver
                val insertedUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                if (insertedUri != null) {
                    resolver.openOutputStream(insertedUri)?.use { it.write(bytes) }
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(insertedUri, values, null, null)
                }
                insertedUri
            } else {
                // Before Q the bytes first go to the app cache and are shared through
                // FileProvider. The authority must match a provider declared under this package
                // name. A file with the same name is overwritten.
                val exportDir = File(cacheDir, "exports")
                exportDir.mkdirs()
                val cacheFile = File(exportDir, safeName)
                FileOutputStream(cacheFile).use { it.write(bytes) }
                val cacheUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", cacheFile)
                // A copy in the public Downloads folder only when the legacy storage permission is granted
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    downloadsDir.mkdirs()
                    FileOutputStream(File(downloadsDir, safeName)).use { it.write(bytes) }
                }
                cacheUri
            }
        } catch (_: Exception) {
            // runOnUiThread makes the failure task run on the main thread whichever thread called
            // this method; no snackbar follows.
            runOnUiThread(ActivityActionTask(this, 0))
            return
        }

        // A failed MediaStore insert yields null and ends the method without any message.
        if (savedUri == null) return
        runOnUiThread(DownloadSnackbarTask(savedUri, this, safeName, resolvedMime))
    }

    /**
     * WebView calls JavascriptInterface methods on a background thread, so each method moves its
     * work to another thread or to the UI thread.
     */
    inner class AndroidAppBridge {
        /**
         * Work goes to a new thread so large payloads do not block the bridge thread; the task
         * receives the raw string, file name and MIME type.
         */
        @JavascriptInterface
        fun saveBase64File(dataUrlOrBase64: String, fileName: String, mimeType: String) {
            // Accepts either a data URL or a bare Base64 payload
            Thread(DownloadSnackbarTask(mimeType, dataUrlOrBase64, this@MainActivity, fileName)).start()
        }

        @JavascriptInterface
        fun openExternalUrl(url: String) {
            runOnUiThread {
                routeUrl(Uri.parse(url), openTopLevelDocumentInViewer = true)
            }
        }

        /**
         * The title may be null; it is passed to a UrlLoadTask built with argument 1 on the UI
         * thread.
         */
        @JavascriptInterface
        fun printPage(title: String?) {
            runOnUiThread(UrlLoadTask(this@MainActivity, title, 1))
        }
    }

    companion object {
        const val START_URL = "https://app.demoapp.example/"
        private const val SPLASH_DELAY_MS = 5000L
        private const val SPLASH_FADE_MS = 240L
        private const val BLOB_PREFIX = "blob:"
        private const val DATA_PREFIX = "data:"

        /**
         * Ordered set of exact host names that isAllowedHost checks first.
         */
        private val allowedHosts = linkedSetOf(
            "app.demoapp.example",
            "demoapp.example",
            "www.demoapp.example"
        )

        @JvmStatic
        fun isAllowedHost(host: String?): Boolean {
            // Null gives false. A host passes if it is in the set exactly or ends with the suffix
            // including its leading dot, so a host that shares the final letters without a dot
            // boundary fails. Only the bare domain needs the set entry; the other two entries also
            // pass the suffix test.
            val cleanHost = host?.lowercase(Locale.ROOT) ?: return false
            return cleanHost in allowedHosts || cleanHost.endsWith(".demoapp.example")
        }
    }
}
