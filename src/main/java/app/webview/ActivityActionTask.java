/*
 * Performs one of four activity UI actions chosen by an integer code, so other classes can post it
 * as a Runnable, for example through runOnUiThread.
 */
package app.webview;

import android.view.View;
import android.widget.Toast;

import com.brivirel.app.MainActivity;

public final class ActivityActionTask implements Runnable {
   public final int action;
   public final MainActivity activity;

   public ActivityActionTask(MainActivity activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void run() {
      int action = this.action;
      MainActivity activity = this.activity;
      switch (action) {
      case 0:
         Toast.makeText(activity, "Erreur lors de l'enregistrement du fichier.", Toast.LENGTH_SHORT).show();
         break;
      case 1:
         activity.hideSplash();
         break;
      case 2:
         View splashOverlay = activity.splashOverlay;
         splashOverlay.setVisibility(View.GONE);
         break;
      // Any code other than 0 to 2 shows the export failure toast. DownloadSnackbarTask sends 3.
      default:
         Toast.makeText(activity, "Impossible d'exporter le fichier.", Toast.LENGTH_SHORT).show();
      }

   }
}
