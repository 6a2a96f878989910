/*
 * Stores the user's name and hobby in a private SharedPreferences file reached through the
 * Application Context cached by init. init must run first: until then prefs() returns null, both
 * setters do nothing and both getters return "". The defaults are empty, so a key that was never
 * set also reads as "".
 */
package io.github.dalvatro.nyral;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * User name & hobby — persisted locally.
 * Empty defaults (user fills in their own).
 */
public final class UserConfig {
    private static final String PREF = "user_config";
    private static final String K_NAME = "user_name";
    private static final String K_HOBBY = "user_hobby";

    public static final String DEFAULT_NAME = "";
    public static final String DEFAULT_HOBBY = "";

    /**
     * volatile so a context stored by init on one thread is seen by later calls on others; keeping
     * the application context rather than the caller's avoids holding on to an Activity.
     */
    private static volatile android.content.Context app;

    public static final UserConfig INSTANCE = new UserConfig();

    /** 缓存 Application Context。 */
    public void init(android.content.Context context) {
        app = context.getApplicationContext();
    }

    private UserConfig() {
    }

    private SharedPreferences prefs() {
        // Reading the field once into c means the null check and the use see the same value.
        android.content.Context c = app;
        return c != null ? c.getSharedPreferences(PREF, android.content.Context.MODE_PRIVATE) : null;
    }

    public void setUserName(String v) {
        SharedPreferences prefs = prefs();
        if (prefs == null) return;
        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null) return;
        SharedPreferences.Editor editor = edit.putString(K_NAME, kotlin.text.StringsKt.trim(v).toString());
        if (editor != null) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following userName call already sees the new value.
            editor.apply();
        }
    }

    public void setUserHobby(String v) {
        SharedPreferences prefs = prefs();
        if (prefs == null) return;
        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null) return;
        SharedPreferences.Editor editor = edit.putString(K_HOBBY, kotlin.text.StringsKt.trim(v).toString());
        if (editor != null) {
            editor.apply();
        }
    }

    public String userName() {
        SharedPreferences prefs = prefs();
        String string = prefs != null ? prefs.getString(K_NAME, DEFAULT_NAME) : null;
        // A null result from missing preferences becomes "" here, so callers never get null.
        return (string == null || kotlin.text.StringsKt.isBlank(string)) ? "" : kotlin.text.StringsKt.trim(string).toString();
    }

    public String userHobby() {
        SharedPreferences prefs = prefs();
        String string = prefs != null ? prefs.getString(K_HOBBY, DEFAULT_HOBBY) : null;
        return (string == null || kotlin.text.StringsKt.isBlank(string)) ? "" : kotlin.text.StringsKt.trim(string).toString();
    }
}
