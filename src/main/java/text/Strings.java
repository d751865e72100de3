/*
 * String checks shared by the web view clients.
 */
package text;

public final class Strings {
   private Strings() {
   }

   /**
    * Same rule as in DownloadSnackbarTask: empty strings and strings of only whitespace or Unicode
    * spaces count as blank.
    */
   public static boolean isBlank(String text) {
      for (int i = 0; i < text.length(); i++) {
         char ch = text.charAt(i);
         if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
            return false;
         }
      }
      return true;
   }

   public static boolean contains(CharSequence text, String part) {
      return text.toString().contains(part);
   }
}
