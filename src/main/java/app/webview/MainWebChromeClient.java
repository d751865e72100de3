/*
 * Supplies WebChromeClient behaviour for the same web views as MainWebViewClient, keyed by the
 * mode integer. Both modes feed loading progress into their progress bar, and the main view also
 * drops the splash early. In mode 1, page permission requests go to a PermissionGrantTask on the
 * UI thread, and pop-up windows become throwaway views with a mode 2 MainWebViewClient. File
 * inputs open a system chooser. The file state lives on MainActivity: filePathCallback holds the
 * page's pending callback, pendingUri the camera output location, and fileChooserLauncher starts
 * the chooser.
 */
package app.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.brivirel.app.MainActivity;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import tasks.PermissionGrantTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class MainWebChromeClient extends WebChromeClient {
    // 0: document view, 1: main view
    public final int mode;
    public final MainActivity activity;

    public MainWebChromeClient(MainActivity mainActivity, int mode) {
        super();
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public void onPermissionRequest(PermissionRequest permissionRequest) {
        switch (this.mode) {
            case 1:
                if (permissionRequest != null) {
                    MainActivity activity = this.activity;
                    // Null requests get no answer. Otherwise the request goes to the task together
                    // with 1 and the activity.
                    activity.runOnUiThread(new PermissionGrantTask(permissionRequest, 1, activity));
                    return;
                }
                return;
            default:
                super.onPermissionRequest(permissionRequest);
                return;
        }
    }

    @Override
    public final void onProgressChanged(WebView webView, int progress) {
        switch (this.mode) {
            case 0:
                MainActivity activity = this.activity;
                ProgressBar progressBar = activity.docProgressBar;
                progressBar.setProgress(progress);
                // onPageFinished may already have hidden this bar, so hiding it again at 100
                // changes nothing.
                if (progress >= 100) {
                    View docProgressBar = activity.docProgressBar;
                    docProgressBar.setVisibility(View.GONE);
                }
                return;
            default:
                MainActivity mainActivity = this.activity;
                ProgressBar topBar = mainActivity.topProgressBar;
                topBar.setProgress(progress);
                // The splash is dropped at 85 percent, before the load ends, so the page shows
                // while its last resources arrive. onPageFinished calls hideSplash again, so it
                // runs more than once per load.
                if (progress >= 85) {
                    mainActivity.hideSplash();
                }
                if (progress >= 100) {
                    View topProgressBar = mainActivity.topProgressBar;
                    topProgressBar.setVisibility(View.GONE);
                }
                return;
        }
    }

    @Override
    public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        switch (this.mode) {
            case 1:
                // The transport in message.obj is how the opener receives the new window. Without
                // one, false tells the page that no window was opened.
                WebView.WebViewTransport webViewTransport = null;
                Object obj = message != null ? message.obj : null;
                if (obj instanceof WebView.WebViewTransport) {
                    webViewTransport = (WebView.WebViewTransport) obj;
                }
                if (webViewTransport == null) {
                    return false;
                }
                MainActivity activity = this.activity;
                // The pop-up is never attached to a layout here. Its mode 2 client forwards its
                // first navigation to routeUrl and destroys it, and sendToTarget hands it to the
                // opener.
                WebView popupView = new WebView(activity);
                MainWebViewClient popupClient = new MainWebViewClient(activity, 2);
                popupView.setWebViewClient(popupClient);
                webViewTransport.setWebView(popupView);
                message.sendToTarget();
                return true;
            default:
                return super.onCreateWindow(webView, isDialog, isUserGesture, message);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
        switch (this.mode) {
            case 1:
                MainActivity activity = this.activity;
                ValueCallback previousCallback = activity.filePathCallback;
                // WebView expects every file callback to be answered, so an earlier unanswered one
                // is cancelled with null before it is replaced.
                if (previousCallback != null) {
                    previousCallback.onReceiveValue(null);
                }
                activity.filePathCallback = valueCallback;
                String[] acceptTypes = fileChooserParams != null ? fileChooserParams.getAcceptTypes() : null;
                // Blank accept entries are dropped; e.g. an input with no accept attribute that
                // reports [""] ends up as an empty list.
                List list = CollectionsKt.emptyList();
                if (acceptTypes != null) {
                    ArrayList arrayList = new ArrayList();
                    for (String type : acceptTypes) {
                        if (!StringsKt.isBlank(type)) {
                            arrayList.add(type);
                        }
                    }
                    list = arrayList;
                }
                boolean wildcardType = true;
                // The camera is offered when no type or an image type is accepted
                boolean allowCamera = list.isEmpty();
                for (Object acceptType : list) {
                    String type = (String) acceptType;
                    if (type.startsWith("image/") || type.equals("*/*")) {
                        allowCamera = true;
                        break;
                    }
                }
                Intent intent = new Intent("android.intent.action.GET_CONTENT");
                intent.addCategory("android.intent.category.OPENABLE");
                if (list.size() == 1 && StringsKt.contains((CharSequence) list.get(0), "/", false)) {
                    wildcardType = false;
                }
                intent.setType(wildcardType ? "*/*" : (String) list.get(0));
                if (list.size() > 1) {
                    intent.putExtra("android.intent.extra.MIME_TYPES", (String[]) list.toArray(new String[0]));
                }
                if (fileChooserParams != null && fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                }
                Intent chooser = Intent.createChooser(intent, "Choisir un fichier");
                if (allowCamera && activity.getPackageManager().hasSystemFeature("android.hardware.camera.any")) {
                    try {
                        // The photo goes to a temp file in the cache dir, exposed through
                        // FileProvider under the authority packageName + ".fileprovider".
                        File photoFile = File.createTempFile("example_photo_", ".jpg", activity.getCacheDir());
                        Uri photoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photoFile);
                        activity.pendingUri = photoUri;
                        Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                        captureIntent.putExtra("output", photoUri);
                        // 2 and 1 are FLAG_GRANT_WRITE_URI_PERMISSION and
                        // FLAG_GRANT_READ_URI_PERMISSION, so the camera app can write to the URI.
                        captureIntent.addFlags(2);
                        captureIntent.addFlags(1);
                        chooser.putExtra("android.intent.extra.INITIAL_INTENTS", (Parcelable[]) new Intent[]{captureIntent});
                    } catch (Exception e) {
                        // If the temp file or URI cannot be made, the camera option is left out
                        // and no stale location stays behind.
                        activity.pendingUri = null;
                    }
                }
                try {
                    activity.fileChooserLauncher.launch(chooser);
                } catch (Exception e) {
                    // If the chooser cannot start, the page's callback is cancelled so its input
                    // is not left waiting. A short toast tells the user.
                    ValueCallback pendingCallback = activity.filePathCallback;
                    if (pendingCallback != null) {
                        pendingCallback.onReceiveValue(null);
                    }
                    activity.filePathCallback = null;
                    Toast.makeText(activity, "Impossible d'ouvrir le sélecteur de fichiers.", Toast.LENGTH_SHORT).show();
                }
                // Returns true even after a failed launch, since the callback has already been
                // answered or handed to the activity.
                return true;
            default:
                return super.onShowFileChooser(webView, valueCallback, fileChooserParams);
        }
    }
}
