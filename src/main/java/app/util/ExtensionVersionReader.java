/*
 * Reads the version of one SDK extension (API 30 and higher) for AndroidVersion's static block.
 */
package app.util;

import android.os.ext.SdkExtensions;

public final class ExtensionVersionReader {
   private ExtensionVersionReader() {
   }

   public static int read(int extension) {
      return SdkExtensions.getExtensionVersion(extension);
   }
}
