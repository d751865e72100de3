/*
 * Runs one of two download follow-ups chosen by the constructor used. Kind 0 shows a long Snackbar
 * naming a saved file, with an action that opens it through OpenFileClickListener. Kind 1 decodes
 * Base64 or data-URL content and hands the bytes to MainActivity.saveExportFile. A decode or save
 * failure posts ActivityActionTask code 3 to the UI thread.
 */
package app.webview;

import android.net.Uri;
import android.util.Base64;

import com.google.android.material.snackbar.Snackbar;
import com.brivirel.app.MainActivity;
import com.brivirel.app.R;

public final class DownloadSnackbarTask implements Runnable {
   public final int kind;
   public final MainActivity activity;
   public final String fileName;
   public final Comparable data;
   public final String source;

   public DownloadSnackbarTask(Uri uri, MainActivity activity, String fileName, String mimeType) {
      this.kind = 0;
      this.activity = activity;
      this.fileName = fileName;
      this.data = uri;
      this.source = mimeType;
   }

   /**
    * In this constructor the fileName field holds the MIME type and data holds the file name. run
    * reads them back in that swapped order.
    */
   public DownloadSnackbarTask(String mimeType, String source, MainActivity activity, String fileName) {
      this.kind = 1;
      this.fileName = mimeType;
      this.source = source;
      this.activity = activity;
      this.data = fileName;
   }

   @Override
   public final void run() {
      switch (this.kind) {
      case 1: {
         String source = this.source;
         MainActivity activity = this.activity;
         String fileName = (String) this.data;

         try {
            boolean isDataUrl = source.startsWith("data:");
            String mimeType = this.fileName;
            if (isDataUrl) {
               int comma = source.indexOf(',');
               String header;
               // A comma past index 5 means there is header text after "data:". Example:
               // "data:image/png;base64,..." gives the header "image/png;base64", and cutting at
               // the semicolon yields "image/png".
               if (comma > 5) {
                  header = source.substring(5, comma);
               } else {
                  header = "";
               }

               // Take the MIME type from the data URL when none was given
               if (isBlank(mimeType) && !isBlank(header)) {
                  int semicolon = header.indexOf(';');
                  mimeType = semicolon == -1 ? header : header.substring(0, semicolon);
               }

               if (comma >= 0) {
                  source = source.substring(comma + 1);
               }
            }

            // Flag 0 is Base64.DEFAULT. A malformed payload throws and ends in the failure toast.
            byte[] bytes = Base64.decode(source, 0);
            activity.saveExportFile(bytes, fileName, mimeType);
            return;
         } catch (Exception e) {
            // Reported by the toast below
         }

         activity.runOnUiThread(new ActivityActionTask(activity, 3));
         break;
      }
      default: {
         MainActivity activity = this.activity;
         String fileName = this.fileName;
         Uri uri = (Uri) this.data;
         String mimeType = this.source;
         String message = activity.getString(R.string.file_saved) + " : " + fileName;
         Snackbar.make(activity.rootContainer, message, Snackbar.LENGTH_LONG)
               .setAction(activity.getString(R.string.open_file), new OpenFileClickListener(uri, activity, mimeType, fileName))
               .show();
      }
      }

   }

   /**
    * Counts the empty string as blank, and treats both Java whitespace and Unicode space
    * characters, such as the no-break space, as blank.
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
