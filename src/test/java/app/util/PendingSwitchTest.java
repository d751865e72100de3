/*
 * Tests PendingSwitch through its fields. setPending records the target, and activates it only
 * once started is true and only when it is not already the pending one. While busy is true,
 * setPending blocks until another thread clears busy and calls notifyAll on the switch.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PendingSwitchTest {
   private static final class Target implements SwitchTarget {
      /**
       * volatile because the second test reads the count on the test thread after the caller
       * thread wrote it.
       */
      volatile int activations;

      @Override
      public void activate() {
         activations++;
      }
   }

   @Test
   public void recordsTargetsAndActivatesNewOnesOnceStarted() {
      PendingSwitch pendingSwitch = new PendingSwitch();
      Target first = new Target();
      pendingSwitch.setPending(first);
      assertSame(first, pendingSwitch.pending);
      assertEquals(0, first.activations);

      pendingSwitch.started = true;
      pendingSwitch.setPending(first);
      assertEquals(0, first.activations);
      Target second = new Target();
      pendingSwitch.setPending(second);
      assertSame(second, pendingSwitch.pending);
      assertEquals(1, second.activations);
   }

   @Test
   public void waitsWhileBusyUntilNotified() throws Exception {
      PendingSwitch pendingSwitch = new PendingSwitch();
      pendingSwitch.started = true;
      pendingSwitch.busy = true;
      Target target = new Target();
      Thread caller = new Thread(() -> pendingSwitch.setPending(target));
      caller.start();
      // The 200 ms join only shows that the caller is still blocked at that point; activations
      // staying 0 shows that activate has not run yet.
      caller.join(200);
      assertTrue(caller.isAlive());
      assertEquals(0, target.activations);

      // notifyAll must be called while holding the switch's monitor, and it is what wakes the
      // caller blocked in setPending.
      synchronized (pendingSwitch) {
         pendingSwitch.busy = false;
         pendingSwitch.notifyAll();
      }
      caller.join(5000);
      assertEquals(1, target.activations);
   }
}
