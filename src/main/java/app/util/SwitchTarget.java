/*
 * Something PendingSwitch activates once switching has started.
 */
package app.util;

public interface SwitchTarget {
   void activate();
}
