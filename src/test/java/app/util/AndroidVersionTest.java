/*
 * Checks AndroidVersion.isVanillaIceCreamOrNewer under Robolectric, first at the runner's own SDK,
 * where it must be true, then for each row of a table that sets Build.VERSION.SDK_INT and the
 * codename together. On SDK 34 the table expects false for REL and UpsideDownCake but true for
 * VanillaIceCream and Zebra, and on 33 false even with the VanillaIceCream codename.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidVersionTest {
   @Test
   public void vanillaIceCreamOnApi35OrItsPreview() {
      // The first call also runs the static block that reads the SDK extension versions
      assertEquals(true, AndroidVersion.isVanillaIceCreamOrNewer());
      Object[][] cases = {
         // SDK, codename, result
         {34, "REL", false},
         {34, "UpsideDownCake", false},
         {34, "VanillaIceCream", true},
         {34, "Zebra", true},
         {33, "VanillaIceCream", false},
      };
      try {
         for (Object[] c : cases) {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", c[0]);
            ShadowBuild.setVersionCodename((String) c[1]);
            assertEquals(c[1] + " on " + c[0], c[2], AndroidVersion.isVanillaIceCreamOrNewer());
         }
      } finally {
         // Runs even when a row fails, so SDK_INT is not left at 33 or 34 for what runs next.
         ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
      }
   }
}
