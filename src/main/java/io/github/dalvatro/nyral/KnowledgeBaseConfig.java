/*
 * Stores a single enabled flag in private SharedPreferences. isEnabled reads false until
 * setEnabled has written a value.
 */
package io.github.dalvatro.nyral;

import android.content.Context;
import android.content.SharedPreferences;

/** 知识库模式总开关(默认关)。SharedPreferences — 仅一个布尔位。 */
public final class KnowledgeBaseConfig {

    private static final String PREFS = "knowledge_base";
    private static final String K_ENABLED = "kb_enabled";
    public static final KnowledgeBaseConfig INSTANCE = new KnowledgeBaseConfig();

    private KnowledgeBaseConfig() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public final boolean isEnabled(Context c) {
        return prefs(c).getBoolean(K_ENABLED, false);
    }

    public final void setEnabled(Context c, boolean on) {
        // apply writes to disk in the background, and the new value is visible to isEnabled right
        // away.
        prefs(c).edit().putBoolean(K_ENABLED, on).apply();
    }
}
