/*
 * One on/off switch for crash-report collection and upload, kept in a private SharedPreferences
 * file. It reads on until it has been set, like the other collection switch on the same screen.
 */
package io.github.dalvatro.nyral

import android.content.Context

/** 崩溃日志收集开关(默认开)。 */
object CrashReportConfig {
    private const val PREFS = "crash_report_config"
    private const val K_ENABLED = "enabled"

    fun enabled(ctx: Context): Boolean = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(K_ENABLED, true)

    fun setEnabled(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(K_ENABLED, on).apply()
    }
}
