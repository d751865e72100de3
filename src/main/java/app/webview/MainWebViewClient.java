/*
 * Routes navigation and page-load events from the app's web views back into MainActivity, with
 * behaviour picked by the mode given at construction. Mode 0 keeps http and https links to
 * internal hosts inside the view, sends every other link to openExternally, and drives the document
 * progress bar and title. Mode 1 leaves link decisions to MainActivity.routeUrl, drives the top
 * progress bar, splash and offline overlay, and flushes cookies after each load. Any other mode
 * treats the view as a throwaway pop-up: its first navigation is forwarded and the view is
 * destroyed. Modes 0 and 1 inject the same page script after every finished load.
 */
package app.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brivirel.app.MainActivity;
import com.brivirel.app.R;

import java.util.Locale;

import kotlin.text.StringsKt;

public final class MainWebViewClient extends WebViewClient {
    // 0: document view, 1: main view, 2: pop-up window that is closed right away
    public final int mode;
    public final MainActivity activity;

    public MainWebViewClient(MainActivity mainActivity, int mode) {
        super();
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // Returning false lets the WebView load the URL itself, while true means the app handled
        // it and the view stays where it is.
        switch (this.mode) {
            case 0:
                // A missing request or URL returns false, so the view loads it as normal.
                Uri url = webResourceRequest != null ? webResourceRequest.getUrl() : null;
                if (url == null) {
                    return false;
                }
                String scheme = url.getScheme();
                // The scheme is lower-cased with Locale.ROOT so "HTTPS" still matches and the
                // device locale cannot change the letters. A missing scheme becomes "", which
                // fails both checks, so the link goes external; e.g. "mailto:x" gives "mailto",
                // then openExternally and true.
                String lowerCase = scheme != null ? scheme.toLowerCase(Locale.ROOT) : "";
                if (!lowerCase.equals("http") && !lowerCase.equals("https")) {
                    activity.openExternally(url);
                    return true;
                }
                String host = url.getHost();
                // An http(s) link whose host fails isAllowedHost also leaves the app. Only
                // internal hosts reach the false below and load in place.
                if (!MainActivity.isAllowedHost(host)) {
                    activity.openExternally(url);
                    return true;
                }
                return false;
            case 1:
                Uri pageUrl = webResourceRequest != null ? webResourceRequest.getUrl() : null;
                // The routeUrl result is returned as is, and false is passed where the pop-up
                // branch passes true.
                return pageUrl != null ? activity.routeUrl(pageUrl, false) : false;
            default:
                MainActivity activity = this.activity;
                Uri requestUrl = webResourceRequest != null ? webResourceRequest.getUrl() : null;
                if (requestUrl != null) {
                    // The pop-up never shows a page itself. The URL its opener asked for goes to
                    // routeUrl with true, and that result is ignored.
                    activity.routeUrl(requestUrl, true);
                }
                if (webView != null) {
                    // Destroys the pop-up view built in MainWebChromeClient.onCreateWindow.
                    // Returning true keeps the destroyed view from trying to load the URL.
                    webView.destroy();
                }
                return true;
        }
    }

    @Override
    public void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        switch (this.mode) {
            case 0:
                super.onPageStarted(webView, str, bitmap);
                View docProgressBar = activity.docProgressBar;
                // The bar is hidden again by onPageFinished, or by
                // onProgressChanged once progress reaches 100.
                docProgressBar.setVisibility(View.VISIBLE);
                return;
            case 1:
                super.onPageStarted(webView, str, bitmap);
                MainActivity activity = this.activity;
                // Cleared at the start of every main-view load. onReceivedError sets it on a
                // main-frame failure, and onPageFinished reads it to decide whether the offline
                // overlay may be hidden.
                activity.mainFrameError = false;
                View topProgressBar = activity.topProgressBar;
                topProgressBar.setVisibility(View.VISIBLE);
                return;
            default:
                super.onPageStarted(webView, str, bitmap);
                return;
        }
    }

    @Override
    public void onPageFinished(WebView webView, String str) {
        switch (this.mode) {
            case 0:
                super.onPageFinished(webView, str);
                MainActivity activity = this.activity;
                View docProgressBar = activity.docProgressBar;
                docProgressBar.setVisibility(View.GONE);
                String title = webView != null ? webView.getTitle() : null;
                // A blank title, or one starting with "http", which is a URL rather than a page
                // name, is dropped. The view then shows the string resource below instead.
                if (title == null || StringsKt.isBlank(title) || title.startsWith("http")) {
                    title = null;
                }
                TextView textView = activity.docTitle;
                textView.setText(title != null ? title : activity.getString(R.string.document_title));
                if (webView != null) {
                    // The script checks a window flag first, so running it on every finish
                    // installs the hooks once per page. It routes window.print to
                    // AndroidAppBridge.printPage. It keeps each Blob given to URL.createObjectURL
                    // and delays revocation by 4000 ms, so a page that revokes right after
                    // clicking still has its data. Anchor clicks on blob: links, and on data:
                    // links with a download name, go to AndroidAppBridge.saveBase64File as a data
                    // URL; other clicks run the original handler. The null callback discards the
                    // result.
                    webView.evaluateJavascript("(function() {\n  if (window.__impacteAndroidBridgeInstalled) return;\n  window.__impacteAndroidBridgeInstalled = true;\n\n  // 1. Native Android PrintManager hook for window.print()\n  window.print = function() {\n    if (window.AndroidAppBridge && window.AndroidAppBridge.printPage) {\n      window.AndroidAppBridge.printPage(document.title || 'EXAMPLE APP');\n    }\n  };\n\n  // 2. Capture Blobs before synchronous URL.revokeObjectURL() (CSV/Excel/PDF exports)\n  var blobRegistry = new Map();\n  var origCreateObjectURL = URL.createObjectURL.bind(URL);\n  var origRevokeObjectURL = URL.revokeObjectURL.bind(URL);\n\n  URL.createObjectURL = function(obj) {\n    var u = origCreateObjectURL(obj);\n    try {\n      if (obj instanceof Blob) {\n        blobRegistry.set(u, obj);\n      }\n    } catch (e) {}\n    return u;\n  };\n\n  URL.revokeObjectURL = function(u) {\n    setTimeout(function() {\n      blobRegistry.delete(u);\n      try { origRevokeObjectURL(u); } catch (e) {}\n    }, 4000);\n  };\n\n  function sendBlobToAndroid(blob, fileName) {\n    var reader = new FileReader();\n    reader.onloadend = function() {\n      if (typeof reader.result === 'string' && window.AndroidAppBridge && window.AndroidAppBridge.saveBase64File) {\n        window.AndroidAppBridge.saveBase64File(reader.result, fileName || 'export.csv', blob.type || 'application/octet-stream');\n      }\n    };\n    reader.readAsDataURL(blob);\n  }\n\n  var origAnchorClick = HTMLAnchorElement.prototype.click;\n  HTMLAnchorElement.prototype.click = function() {\n    try {\n      var href = this.getAttribute('href') || this.href || '';\n      var dlName = this.getAttribute('download') || '';\n      if (href.indexOf('blob:') === 0) {\n        var storedBlob = blobRegistry.get(href);\n        if (storedBlob) {\n          sendBlobToAndroid(storedBlob, dlName || 'export_example.csv');\n          return;\n        }\n        fetch(href)\n          .then(function(r) { return r.blob(); })\n          .then(function(b) { sendBlobToAndroid(b, dlName || 'export_example.csv'); })\n          .catch(function() {});\n        return;\n      }\n      if (href.indexOf('data:') === 0 && dlName) {\n        if (window.AndroidAppBridge && window.AndroidAppBridge.saveBase64File) {\n          window.AndroidAppBridge.saveBase64File(href, dlName, '');\n          return;\n        }\n      }\n    } catch (e) {}\n    return origAnchorClick.apply(this, arguments);\n  };\n})();", null);
                }
                return;
            case 1:
                super.onPageFinished(webView, str);
                MainActivity mainActivity = this.activity;
                View topProgressBar = mainActivity.topProgressBar;
                topProgressBar.setVisibility(View.GONE);
                // Writes the cookies held in memory to persistent storage after each main-view
                // load, so a session the page set is kept on disk.
                CookieManager.getInstance().flush();
                if (webView != null) {
                    // Same script as in the document branch, guarded by the same window flag.
                    webView.evaluateJavascript("(function() {\n  if (window.__impacteAndroidBridgeInstalled) return;\n  window.__impacteAndroidBridgeInstalled = true;\n\n  // 1. Native Android PrintManager hook for window.print()\n  window.print = function() {\n    if (window.AndroidAppBridge && window.AndroidAppBridge.printPage) {\n      window.AndroidAppBridge.printPage(document.title || 'EXAMPLE APP');\n    }\n  };\n\n  // 2. Capture Blobs before synchronous URL.revokeObjectURL() (CSV/Excel/PDF exports)\n  var blobRegistry = new Map();\n  var origCreateObjectURL = URL.createObjectURL.bind(URL);\n  var origRevokeObjectURL = URL.revokeObjectURL.bind(URL);\n\n  URL.createObjectURL = function(obj) {\n    var u = origCreateObjectURL(obj);\n    try {\n      if (obj instanceof Blob) {\n        blobRegistry.set(u, obj);\n      }\n    } catch (e) {}\n    return u;\n  };\n\n  URL.revokeObjectURL = function(u) {\n    setTimeout(function() {\n      blobRegistry.delete(u);\n      try { origRevokeObjectURL(u); } catch (e) {}\n    }, 4000);\n  };\n\n  function sendBlobToAndroid(blob, fileName) {\n    var reader = new FileReader();\n    reader.onloadend = function() {\n      if (typeof reader.result === 'string' && window.AndroidAppBridge && window.AndroidAppBridge.saveBase64File) {\n        window.AndroidAppBridge.saveBase64File(reader.result, fileName || 'export.csv', blob.type || 'application/octet-stream');\n      }\n    };\n    reader.readAsDataURL(blob);\n  }\n\n  var origAnchorClick = HTMLAnchorElement.prototype.click;\n  HTMLAnchorElement.prototype.click = function() {\n    try {\n      var href = this.getAttribute('href') || this.href || '';\n      var dlName = this.getAttribute('download') || '';\n      if (href.indexOf('blob:') === 0) {\n        var storedBlob = blobRegistry.get(href);\n        if (storedBlob) {\n          sendBlobToAndroid(storedBlob, dlName || 'export_example.csv');\n          return;\n        }\n        fetch(href)\n          .then(function(r) { return r.blob(); })\n          .then(function(b) { sendBlobToAndroid(b, dlName || 'export_example.csv'); })\n          .catch(function() {});\n        return;\n      }\n      if (href.indexOf('data:') === 0 && dlName) {\n        if (window.AndroidAppBridge && window.AndroidAppBridge.saveBase64File) {\n          window.AndroidAppBridge.saveBase64File(href, dlName, '');\n          return;\n        }\n      }\n    } catch (e) {}\n    return origAnchorClick.apply(this, arguments);\n  };\n})();", null);
                }
                // The overlay is hidden only if no main-frame error was flagged since
                // onPageStarted. After a failure it stays up, even though onPageFinished still
                // runs for the error page.
                if (!mainActivity.mainFrameError) {
                    View offlineOverlay = mainActivity.offlineOverlay;
                    offlineOverlay.setVisibility(View.GONE);
                }
                // Runs on every finish, success or failure. onProgressChanged may already have
                // called it at 85 percent.
                mainActivity.hideSplash();
                return;
            default:
                super.onPageFinished(webView, str);
                return;
        }
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        switch (this.mode) {
            case 1:
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                // Only main-frame errors count, so a failed image or script leaves the page as it
                // is. Setting mainFrameError here keeps the following onPageFinished from hiding the
                // overlay again.
                if (webResourceRequest != null && webResourceRequest.isForMainFrame()) {
                    MainActivity activity = this.activity;
                    activity.mainFrameError = true;
                    View topProgressBar = activity.topProgressBar;
                    topProgressBar.setVisibility(View.GONE);
                    activity.hideSplash();
                    View offlineOverlay = activity.offlineOverlay;
                    offlineOverlay.setVisibility(View.VISIBLE);
                }
                return;
            default:
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                return;
        }
    }
}
