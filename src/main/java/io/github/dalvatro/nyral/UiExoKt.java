/*
 * Tracks bubble ExoPlayer instances in a synchronized list, each optionally paired with a Function0
 * hook in a synchronized map. killAllBubblePlayers runs every hook, releases every player and
 * empties both collections. killOldestBubblePlayer only runs the hook of the first entry.
 */
package io.github.dalvatro.nyral;

import androidx.media3.exoplayer.ExoPlayer;
import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UiExoKt {
   private static final List<ExoPlayer> sBubblePlayers;
   private static final Map<ExoPlayer, Function0> sBubbleKillHooks;

   public static final List<ExoPlayer> getSBubblePlayers() {
      return sBubblePlayers;
   }

   public static final Map<ExoPlayer, Function0> getSBubbleKillHooks() {
      return sBubbleKillHooks;
   }

   public static final void killAllBubblePlayers() {
      List<ExoPlayer> snapshot;
      synchronized (sBubblePlayers) {
         // Copies under the list's lock so that hooks and release calls run without holding it.
         snapshot = new ArrayList<>(sBubblePlayers);
      }

      for (int i = 0; i < snapshot.size(); i++) {
         ExoPlayer player = snapshot.get(i);
         Function0 hook = sBubbleKillHooks.remove(player);
         // Hook and release failures are swallowed so one bad player does not stop the rest.
         if (hook != null) {
            try {
               hook.invoke();
            } catch (Throwable ignored) {
            }
         }

         try {
            player.release();
         } catch (Throwable ignored) {
         }
      }

      sBubblePlayers.clear();
      sBubbleKillHooks.clear();
   }

   public static final boolean killOldestBubblePlayer() {
      List<ExoPlayer> players = sBubblePlayers;
      if (players.isEmpty()) {
         return false;
      } else {
         // Without a hook nothing is done and false is returned. In either case the player is
         // neither released nor removed from the list here.
         ExoPlayer p = players.get(0);
         final Function0 hook = sBubbleKillHooks.remove(p);
         if (hook == null) {
            return false;
         } else {
            try {
               hook.invoke();
            } catch (Throwable ignored) {
            }

            return true;
         }
      }
   }

   static {
      List<ExoPlayer> players = Collections.synchronizedList(new ArrayList<>());
      sBubblePlayers = players;
      Map<ExoPlayer, Function0> hooks = Collections.synchronizedMap(new HashMap<>());
      sBubbleKillHooks = hooks;
   }
}
