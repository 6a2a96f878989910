/*
 * Keeps one on/off switch in a private SharedPreferences file; enabled reads true until setEnabled
 * has stored a value, and apply makes a new value visible to the next read at once.
 */
package io.github.dalvatro.nyral;

import android.content.Context;

/**
 * 友盟开关，保存在 SharedPreferences 中，默认开启。
 */
public final class UmengConfig {
    private static final String PREFS = "umeng_config";
    private static final String KEY_ENABLED = "enabled";

    public static final UmengConfig INSTANCE = new UmengConfig();

    private UmengConfig() {
    }

    public boolean enabled(Context ctx) {
        return ctx.getSharedPreferences(PREFS, 0).getBoolean(KEY_ENABLED, true);
    }

    public void setEnabled(Context ctx, boolean on) {
        ctx.getSharedPreferences(PREFS, 0).edit().putBoolean(KEY_ENABLED, on).apply();
    }
}
