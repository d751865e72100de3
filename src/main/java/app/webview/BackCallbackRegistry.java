/*
 * Holds back-press callback state for one owner, either the main activity or a fragment manager,
 * with kind recording which.
 */
package app.webview;

import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;

import com.brivirel.app.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public final class BackCallbackRegistry extends OnBackPressedCallback {
   public Object owner;
   // 0 for the activity's callback, 1 for the fragment manager's
   public int kind;
   public boolean enabled;
   /**
    * CopyOnWriteArrayList lets iteration run over a snapshot while callbacks are added or removed.
    */
   public final CopyOnWriteArrayList callbacks;

   public BackCallbackRegistry(boolean enabled) {
      super(enabled);
      this.enabled = enabled;
      this.callbacks = new CopyOnWriteArrayList();
   }

   public BackCallbackRegistry(MainActivity activity) {
      // Activity registries start enabled, and fragment-manager registries start disabled.
      this(true);
      this.kind = 0;
      this.owner = activity;
   }

   public BackCallbackRegistry(FragmentManager fragmentManager) {
      this(false);
      this.kind = 1;
      this.owner = fragmentManager;
   }

   /**
    * For the activity: an open document viewer closes, else the main web view goes back, else a
    * second press within two seconds of the first finishes the activity. For a fragment manager:
    * its back stack pops.
    */
   @Override
   public final void handleOnBackPressed() {
      if (this.kind == 1) {
         ((FragmentManager) this.owner).popBackStack();
         return;
      }
      MainActivity activity = (MainActivity) this.owner;
      if (activity.documentOverlay.getVisibility() == View.VISIBLE) {
         activity.hideDocumentViewer();
         return;
      }
      WebView webView = activity.webView;
      if (webView.canGoBack()) {
         webView.goBack();
         return;
      }
      long now = System.currentTimeMillis();
      if (now - activity.getLastBackPressTime() < 2000) {
         activity.finish();
         return;
      }
      activity.setLastBackPressTime(now);
      Toast.makeText(activity, "Appuyez encore une fois pour quitter.", Toast.LENGTH_SHORT).show();
   }
}
