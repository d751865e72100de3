/*
 * Runnable that either opens a URL outside the app or prints the current document, chosen by kind.
 */
package app.webview;

import android.net.Uri;

import com.brivirel.app.MainActivity;
import com.brivirel.app.R;

public final class UrlLoadTask implements Runnable {
   public final int kind;
   public final MainActivity activity;
   public final String url;

   public UrlLoadTask(MainActivity activity, String url, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.url = url;
   }

   @Override
   public final void run() {
      switch (this.kind) {
      case 0: {
         String url = this.url;
         MainActivity activity = this.activity;
         // Uri.parse does not validate its input, so any string reaches openExternally.
         Uri uri = Uri.parse(url);
         activity.openExternally(uri);
         break;
      }
      default: {
         String title;
         // For other kinds the url field carries the print title, with a string resource used when
         // it is null.
         if (this.url == null) {
            title = this.activity.getString(R.string.app_name);
         } else {
            title = this.url;
         }

         this.activity.printDocument(title);
      }
      }

   }
}
