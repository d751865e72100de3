/*
 * Handles three buttons by action code. 0 retries loading the WebView after going offline, 1
 * closes the document viewer, and any other code prints the viewed document under its shown title.
 */
package app.webview;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivirel.app.MainActivity;
import com.brivirel.app.R;

public final class ReloadClickListener implements View.OnClickListener {
   public final int action;
   public final MainActivity activity;

   public ReloadClickListener(MainActivity activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      int action = this.action;
      MainActivity activity = this.activity;
      switch (action) {
      case 0:
         // Without a network the offline overlay stays and only a toast appears, so the user can
         // press retry again.
         if (!activity.isNetworkAvailable()) {
            Toast.makeText(activity, activity.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            break;
         }

         View offlineOverlay = activity.offlineOverlay;
         offlineOverlay.setVisibility(View.GONE);
         View progressBar = activity.topProgressBar;
         // The progress bar shows before the load starts.
         progressBar.setVisibility(View.VISIBLE);
         WebView webView = activity.webView;

         String url = webView.getUrl();
         boolean missingUrl;
         if (url != null && !isBlank(url)) {
            missingUrl = false;
         } else {
            missingUrl = true;
         }

         // Reload a real page, otherwise start again from the home page
         if (!missingUrl) {
            webView = activity.webView;
            if (!"about:blank".equals(webView.getUrl())) {
               webView = activity.webView;
               webView.reload();
               return;
            }
         }

         // Reached when getUrl returns null, a blank string, or about:blank: the app's START_URL loads.
         webView = activity.webView;
         webView.loadUrl(MainActivity.START_URL);
         break;
      case 1:
         activity.hideDocumentViewer();
         break;
      default:
         TextView docTitle = activity.docTitle;
         CharSequence text = docTitle.getText();
         String title;
         // An empty title view prints as the empty string. The fallback resource string is taken
         // only when getText returns null.
         if (text == null || (title = text.toString()) == null) {
            title = activity.getString(R.string.document_title);
         }

         activity.printDocument(title);
      }

   }

   /**
    * Same rule as in DownloadSnackbarTask: empty strings and strings of only whitespace or Unicode
    * spaces count as blank.
    */
   private static boolean isBlank(String text) {
      for (int i = 0; i < text.length(); i++) {
         char ch = text.charAt(i);
         if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
            return false;
         }
      }
      return true;
   }
}
