/*
 * Rows of the settings screen and the status lines they show. A row is an icon, a title, an
 * optional status line under it and an arrow. navRow opens a screen named in the row's tag
 * (CallbackClickListener kind 10 → SettingsActivity.onSettingsItemClick); actionRow runs its own
 * callback (AiBubbleActionClickListener kind 17 → settingsItemClick). A status line is read when
 * the row is built and again on every resume of the screen. The status helpers read the stores
 * behind each screen: current model, memory and index counts, MCP servers, token use, security
 * mode and missing permissions.
 */
package io.github.dalvatro.nyral

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** Icon, title and (when status is given) a status line; the text column takes the spare width. */
internal fun settingsRow(act: SettingsActivity, icon: Int, title: String, status: (() -> String)?): LinearLayout =
    LinearLayout(act).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        setPadding(Ui.dp(act, 16), Ui.dp(act, 13), Ui.dp(act, 12), Ui.dp(act, 13))
        Ui.press(this)
        addView(ImageView(act).apply {
            setImageResource(icon)
            setColorFilter(Ui.TEXT)
        }, LinearLayout.LayoutParams(Ui.dp(act, 22), Ui.dp(act, 22)))
        val col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        col.addView(TextView(act).apply { text = title; textSize = 15f; setTextColor(Ui.TEXT) })
        if (status != null) {
            val sub = Ui.itemSub(act, safeStatus(status))
            col.addView(sub)
            act.refreshers.add { sub.text = safeStatus(status) }
        }
        addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = Ui.dp(act, 14)
        })
    }

/** A status that fails to load shows nothing rather than breaking the screen. */
private fun safeStatus(status: () -> String): String = try { status() } catch (_: Exception) { "" }

/** A row that opens one of the named screens (simple class names, first declared one wins). */
internal fun navRow(act: SettingsActivity, icon: Int, title: String, status: (() -> String)?, vararg screens: String): View =
    settingsRow(act, icon, title, status).apply {
        addView(Ui.arrow(act))
        tag = screens.joinToString("|")
        setOnClickListener(CallbackClickListener(act, 10))
    }

/** A row that runs onClick. */
internal fun actionRow(act: SettingsActivity, icon: Int, title: String, status: (() -> String)?, onClick: () -> Unit): View =
    settingsRow(act, icon, title, status).apply {
        addView(Ui.arrow(act))
        setOnClickListener(AiBubbleActionClickListener(onClick, 17))
    }

/** Click of an action row: a light tap feel, then the row's callback. */
fun settingsItemClick(onClick: Function0<*>, v: View) {
    AiBubbleMotionKt.tapFeel(v)
    onClick.invoke()
}

/** 1234 → "1234", 12345 → "12.3K", 1234567 → "1.2M". */
internal fun fmtTokens(n: Long): String = when {
    n >= 1_000_000L -> String.format("%.1fM", n / 1_000_000.0)
    n >= 10_000L -> String.format("%.1fK", n / 1_000.0)
    else -> n.toString()
}

internal fun modelStatus(act: SettingsActivity): String =
    act.getString(R.string.settings_model_current, ApiConfig.model().ifBlank { "—" })

internal fun memoryStatus(act: SettingsActivity): String {
    val db = MemoryDb(act)
    return try { act.getString(R.string.settings_memory_count, db.count()) } finally { db.close() }
}

internal fun summaryStatus(act: SettingsActivity): String {
    val db = MemoryDb(act)
    val n = try { db.indexCount() } finally { db.close() }
    return if (n > 0) act.getString(R.string.settings_summary_count, n) else act.getString(R.string.settings_summary_none)
}

internal fun mcpStatus(act: SettingsActivity): String {
    val n = McpConfigStore.load(act).size
    return if (n > 0) act.getString(R.string.settings_mcp_count, n) else act.getString(R.string.settings_mcp_none)
}

internal fun tokenStatus(act: SettingsActivity): String {
    val s = TokenStore.stats(act)
    return if (s.count == 0L) act.getString(R.string.settings_token_zero)
    else act.getString(R.string.settings_token_sub, fmtTokens(s.dayPrompt + s.dayCompletion), fmtTokens(s.total))
}

internal fun securityStatus(act: SettingsActivity): String =
    SecurityConfig.modeText(act, SecurityConfig.dangerMode(act))

/** Counts the entries that apply here, can be checked and are not granted (root excluded). */
internal fun permStatus(act: SettingsActivity): String {
    val missing = PermCatalog.build(act, 0)
        .count { !it.manual && !it.isRoot && it.required() && !it.granted() }
    return if (missing == 0) act.getString(R.string.settings_perm_all) else act.getString(R.string.settings_perm_missing, missing)
}
