/*
 * Forwards WebView download starts to MainActivity.startDownload. Both kinds pass the same URL,
 * user agent, content disposition and MIME type, and the content length is not forwarded.
 */
package app.webview;

import android.webkit.DownloadListener;

import com.brivirel.app.MainActivity;

public final class DownloadStartListener implements DownloadListener {
   public final int kind;
   public final MainActivity activity;

   /**
    * kind only selects a switch branch, and both branches make the same call.
    */
   public DownloadStartListener(MainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
      int kind = this.kind;
      MainActivity activity = this.activity;
      switch (kind) {
      case 0:
         activity.startDownload(url, userAgent, contentDisposition, mimeType);
         break;
      default:
         activity.startDownload(url, userAgent, contentDisposition, mimeType);
      }

   }
}
