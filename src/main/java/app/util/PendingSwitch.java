/*
 * Records which SwitchTarget is pending and, once switching has started, activates it after
 * waiting out any switch marked busy.
 */
package app.util;

public final class PendingSwitch {
   public SwitchTarget pending;
   public boolean started;
   public boolean busy;

   public final void setPending(SwitchTarget target) {
      synchronized (this) {
         // Wait until a running switch has finished
         while (this.busy) {
            try {
               // wait() releases the monitor. An interrupt is swallowed and the loop checks busy
               // again.
               this.wait();
            } catch (InterruptedException e) {
            }
         }

         if (this.pending == target) {
            return;
         }

         this.pending = target;
         if (!this.started) {
            return;
         }
      }

      target.activate();
   }
}
