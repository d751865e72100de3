/*
 * Opens a saved file from a Snackbar action. It shows a share chooser that also lists a view
 * intent, so the user can either open or send the URI. It falls back to a toast when the chooser
 * cannot start.
 */
package app.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.Toast;

import com.brivirel.app.MainActivity;

public final class OpenFileClickListener implements View.OnClickListener {
   public final Uri uri;
   public final MainActivity activity;
   public final String title;
   public final String mimeType;

   public OpenFileClickListener(Uri uri, MainActivity activity, String mimeType, String title) {
      this.activity = activity;
      this.uri = uri;
      this.mimeType = mimeType;
      this.title = title;
   }

   @Override
   public final void onClick(View view) {
      Uri uri = this.uri;
      String mimeType = this.mimeType;
      String title = this.title;
      Context context = this.activity;

      try {
         // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving app read the content
         // URI. Both intents carry it.
         Intent viewIntent = (new Intent("android.intent.action.VIEW")).setDataAndType(uri, mimeType).addFlags(1);
         Intent sendIntent = (new Intent("android.intent.action.SEND")).setType(mimeType).putExtra("android.intent.extra.STREAM", uri).addFlags(1);
         Intent chooser = Intent.createChooser(sendIntent, title);
         Intent[] initialIntents = new Intent[]{viewIntent};
         chooser.putExtra("android.intent.extra.INITIAL_INTENTS", (Parcelable[]) initialIntents);
         context.startActivity(chooser);
      } catch (Exception e) {
         // Any exception while building or starting the chooser ends here, with a toast saying
         // where the file was saved.
         Toast.makeText(context, "Fichier enregistré dans Téléchargements.", Toast.LENGTH_SHORT).show();
      }

   }
}
