/*
 * Holds back-press callback state for one owner, either the main activity or a fragment manager,
 * with kind recording which.
 */
package app.webview;

import androidx.activity.BackCallbackObserver;
import androidx.fragment.app.FragmentManager;

import com.brivirel.app.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public final class BackCallbackRegistry {
   public Object owner;
   // 0 for the activity's callback, 1 for the fragment manager's
   public int kind;
   public boolean enabled;
   public BackCallbackObserver backCallback;
   /**
    * CopyOnWriteArrayList lets iteration run over a snapshot while callbacks are added or removed.
    */
   public final CopyOnWriteArrayList callbacks;

   public BackCallbackRegistry(boolean enabled) {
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
}
