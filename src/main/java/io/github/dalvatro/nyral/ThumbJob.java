/*
 * Holds a context, a file, a string key and an int round together as one job; all four are final
 * fields, set once in the constructor and exposed only through getters.
 */
package io.github.dalvatro.nyral;

import android.content.Context;

import java.io.File;

public final class ThumbJob {
   private final Context ctx;
   private final File f;
   private final String key;
   private final int round;

   public ThumbJob(Context ctx, File f, String key, int round) {
      this.ctx = ctx;
      this.f = f;
      this.key = key;
      this.round = round;
   }

   public final Context getCtx() {
      return this.ctx;
   }

   public final File getF() {
      return this.f;
   }

   public final String getKey() {
      return this.key;
   }

   public final int getRound() {
      return this.round;
   }
}
