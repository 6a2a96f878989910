/*
 * Finds the part of full that is still to be shown after visible, returning null when there is
 * nothing to add. missingTail settles empty and too-long inputs directly and cuts full at
 * visible's length when full starts with visible. Otherwise it falls back to blankInsensitiveTail.
 */
package io.github.dalvatro.nyral;

public final class StreamTailKt {
   // Matches the visible text against the start of the full text while skipping whitespace on both sides.
   private static final String blankInsensitiveTail(String s, String vis) {
      StringBuilder bare = new StringBuilder();

      for (int i = 0; i < vis.length(); ++i) {
         char ch = vis.charAt(i);
         if (!kotlin.text.CharsKt.isWhitespace(ch)) {
            bare.append(ch);
         }
      }

      String vBare = bare.toString();
      if (vBare.length() == 0) {
         return null;
      } else {
         int vi = 0;
         int si = 0;

         // Whitespace characters of s are stepped over, and every other one must equal the
         // next character of vBare, so any mismatch returns null.
         while (si < s.length() && vi < vBare.length()) {
            char sc = s.charAt(si);
            if (!kotlin.text.CharsKt.isWhitespace(sc)) {
               if (sc != vBare.charAt(vi)) {
                  return null;
               }

               ++vi;
            }

            ++si;
         }

         // If s ran out before all of vBare matched, there is no tail.
         if (vi != vBare.length()) {
            return null;
         } else {
            String tail = s.substring(si);
            if (kotlin.text.StringsKt.isBlank(tail)) {
               tail = null;
            }

            return tail;
         }
      }
   }

   public static final String missingTail(String full, String visible) {
      String result;
      if (full.length() == 0) {
         result = null;
      } else if (visible.length() == 0) {
         result = kotlin.text.StringsKt.isBlank(full) ? null : full;
      } else if (visible.length() >= full.length()) {
         result = null;
      } else if (!kotlin.text.StringsKt.startsWith(full, visible, false)) {
         result = blankInsensitiveTail(full, visible);
      } else {
         String tail = full.substring(visible.length());
         if (kotlin.text.StringsKt.isBlank(tail)) {
            tail = null;
         }

         result = tail;
      }

      return result;
   }
}
