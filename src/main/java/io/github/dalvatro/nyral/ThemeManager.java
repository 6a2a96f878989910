/*
 * Keeps a fixed list of eight theme singletons and stores the chosen theme id as an int under
 * theme_id in the private app_prefs preferences. setTheme writes the id with apply, which updates
 * the in-memory value at once, so current reads it back and returns the matching theme.
 */
package io.github.dalvatro.nyral;

import android.content.Context;

import java.util.Iterator;
import java.util.List;

public final class ThemeManager {
   public static final String KEY_THEME_ID = "theme_id";
   public static final String PREFS = "app_prefs";
   public static final ThemeManager INSTANCE;
   private static final List<AppTheme> themes;

   static {
      ThemeManager manager = new ThemeManager();
      INSTANCE = manager;
      BaseTheme[] all = new BaseTheme[]{DiscordTheme.INSTANCE, DefaultTheme.INSTANCE, WhiteTheme.INSTANCE, IconTheme.INSTANCE, FlatTheme.INSTANCE, KawaiiTheme.INSTANCE, KiwiDarkTheme.INSTANCE, OledTheme.INSTANCE};
      themes = kotlin.collections.CollectionsKt.listOf(all);
   }

   private ThemeManager() {
   }

   public final AppTheme current(Context ctx) {
      // A missing key defaults to the DiscordTheme id.
      int id = ctx.getSharedPreferences("app_prefs", 0).getInt("theme_id", DiscordTheme.INSTANCE.getId());
      Iterator<AppTheme> iterator = themes.iterator();

      AppTheme found;
      while (true) {
         if (!iterator.hasNext()) {
            found = null;
            break;
         }

         AppTheme theme = iterator.next();
         if (theme.getId() == id) {
            found = theme;
            break;
         }
      }

      // An id that matches no listed theme also falls back to DiscordTheme.
      if (found == null) found = DiscordTheme.INSTANCE;

      return found;
   }

   public final List<AppTheme> getThemes() {
      return themes;
   }

   public final void setTheme(Context ctx, int id) {
      ctx.getSharedPreferences("app_prefs", 0).edit().putInt("theme_id", id).apply();
   }
}
