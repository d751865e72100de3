/*
 * Reports whether the device runs API 35 or a preview build sorting at or after that codename. A
 * static block reads the version of each listed SDK extension once when the SDK is 30 or
 * higher.
 */
package app.util;

import android.os.Build;
import android.os.ext.SdkExtensions;

import java.util.Locale;

public abstract class AndroidVersion {
   // Reads the SDK extension versions once on devices that provide them
   static {
      int sdk = Build.VERSION.SDK_INT;
      if (sdk >= 30) {
         SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
      }
      if (sdk >= 30) {
         SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S);
      }
      if (sdk >= 30) {
         SdkExtensions.getExtensionVersion(Build.VERSION_CODES.TIRAMISU);
      }
      if (sdk >= 30) {
         SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES);
      }
   }

   public static final boolean isVanillaIceCreamOrNewer() {
      int sdk = Build.VERSION.SDK_INT;
      boolean released;
      if (sdk >= 35) {
         released = true;
      } else {
         released = false;
      }

      boolean result = released;
      if (!released) {
         // Preview builds of API 34 report the upcoming codename
         if (sdk >= 34) {
            String codename = Build.VERSION.CODENAME;
            // A released API 34 build reports "REL" and falls through to false. Only preview
            // builds compare codenames.
            if (!codename.equals("REL")) {
               // Example: codename "VanillaIceCream" upper-cases equal to the target, giving true,
               // while "UpsideDownCake" sorts before it, giving false. Locale.ROOT keeps the
               // upper-casing independent of the device language.
               Locale locale = Locale.ROOT;
               String upperCodename = codename.toUpperCase(locale);
               String upperTarget = "VanillaIceCream".toUpperCase(locale);
               if (upperCodename.compareTo(upperTarget) >= 0) {
                  result = true;
                  return result;
               }
            }
         }

         result = false;
      }

      return result;
   }
}
