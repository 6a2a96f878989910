/*
 * Singleton that stores one on/off flag in the private "ask_user_config" preferences; the flag
 * reads as enabled until it is set.
 */
package io.github.dalvatro.nyral;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class AskUserConfig {
    public static final AskUserConfig INSTANCE = new AskUserConfig();
    private static final String KEY_ENABLED = "enabled";
    private static final String PREFS = "ask_user_config";

    private AskUserConfig() {
    }

    public final boolean enabled(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        return ctx.getSharedPreferences(PREFS, 0).getBoolean(KEY_ENABLED, true);
    }

    public final void setEnabled(Context ctx, boolean value) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // apply() writes to disk in the background, but a later enabled() call already sees the
        // new value.
        ctx.getSharedPreferences(PREFS, 0).edit().putBoolean(KEY_ENABLED, value).apply();
    }
}
