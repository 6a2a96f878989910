/*
 * Finds the part of full that is still to be shown after visible, returning null when there is
 * nothing to add. missingTail settles empty and too-long inputs directly and cuts full at
 * visible's length when the S check passes. Otherwise it falls back to blankInsensitiveTail.
 */
package io.github.dalvatro.nyral;

public final class StreamTailKt {
   // Matches the visible text against the start of the full text while skipping whitespace on both sides.
   private static final String blankInsensitiveTail(String s, String vis) {
      StringBuilder bare = new StringBuilder();

      for (int i = 0; i < vis.length(); ++i) {
         char ch = vis.charAt(i);
         if (!android.support.v4.media.session.b_2.u(ch)) {
            bare.append(ch);
         }
      }

      String vBare = bare.toString();
      if (vBare.length() == 0) {
         return null;
      } else {
         int vi = 0;
         int si = 0;

         // Characters of s for which u holds are stepped over, and every other one must equal the
         // next character of vBare, so any mismatch returns null.
         while (si < s.length() && vi < vBare.length()) {
            char sc = s.charAt(si);
            if (!android.support.v4.media.session.b_2.u(sc)) {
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
            if (a1.m_2.h0(tail)) {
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
         result = a1.m_2.h0(full) ? null : full;
      } else if (visible.length() >= full.length()) {
         result = null;
      } else if (!a1.u_2.S(full, visible, false)) {
         result = blankInsensitiveTail(full, visible);
      } else {
         String tail = full.substring(visible.length());
         if (a1.m_2.h0(tail)) {
            tail = null;
         }

         result = tail;
      }

      return result;
   }
}
