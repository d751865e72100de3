/*
 * Shared list constants.
 */
package collections;

import java.util.Collections;
import java.util.List;

public final class Lists {
   // An empty, unmodifiable list
   public static final List EMPTY = Collections.emptyList();

   private Lists() {
   }
}
