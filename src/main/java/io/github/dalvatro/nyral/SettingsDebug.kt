/*
 * The debug server card of the settings screen: on/off, LAN access, port and token, written to the
 * "debug_server" settings that DebugServer reads. Every change stops the server and starts it
 * again when it is on, so the new settings take effect at once. Reset puts the settings back to
 * their defaults (off, loopback, default port, no token); hide removes the card for good, leaving
 * the settings as they are.
 */
package io.github.dalvatro.nyral

import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

private fun restartDebugServer(act: SettingsActivity) {
    DebugServer.stop()
    DebugServer.start(act.applicationContext)
    DebugService.start(act)
    act.refreshers.forEach { it() }
}

/** A one-field dialog; OK hands the trimmed text to onOk. */
private fun askDebugValue(act: SettingsActivity, title: String, value: String, number: Boolean, onOk: (String) -> Unit) {
    val (dlg, inner) = Ui.dialog(act, title)
    val input = Ui.input(act, title).apply {
        setSingleLine(true)
        if (number) inputType = InputType.TYPE_CLASS_NUMBER
        setText(value)
    }
    inner.addView(input, LinearLayout.LayoutParams(-1, -2))
    inner.addView(buttonRow(act, act.getString(R.string.dialog_ok), { dlg.dismiss() }) {
        dlg.dismiss()
        onOk(input.text.toString().trim())
    }, spaced(act))
    dlg.show()
}

private fun debugSwitch(act: SettingsActivity, icon: Int, title: Int, key: String, onChange: (Boolean) -> Unit): View {
    val prefs = DebugServer.prefs(act)
    val sw = Ui.switch(act)
    sw.isChecked = prefs.getBoolean(key, false)
    sw.setOnCheckedChangeListener { on ->
        prefs.edit().putBoolean(key, on).commit()
        onChange(on)
    }
    act.refreshers.add { sw.isChecked = prefs.getBoolean(key, false) }
    return switchRow(act, icon, act.getString(title), sw)
}

internal fun addDebugCard(act: SettingsActivity, content: LinearLayout) {
    val prefs = DebugServer.prefs(act)
    if (prefs.getBoolean("hidden", false)) return
    val label = Ui.groupLabel(act, act.getString(R.string.settings_debug))
    val card = Ui.card(act)
    val rows = listOf(
        debugSwitch(act, R.drawable.ic_settings_debug, R.string.settings_debug_enable, "enabled") { on ->
            restartDebugServer(act)
            if (on) {
                val host = if (DebugServer.lanEnabled(act)) "0.0.0.0" else "127.0.0.1"
                Toast.makeText(act, act.getString(R.string.settings_toast_debug_enabled, "$host:${DebugServer.port(act)}"),
                    Toast.LENGTH_SHORT).show()
            }
        },
        debugSwitch(act, R.drawable.lucide_route, R.string.settings_debug_lan, "lan") { restartDebugServer(act) },
        actionRow(act, R.drawable.lucide_wrench, act.getString(R.string.settings_debug_port), { DebugServer.port(act).toString() }) {
            askDebugValue(act, act.getString(R.string.settings_debug_port), DebugServer.port(act).toString(), true) { v ->
                val port = v.toIntOrNull()?.takeIf { it in 1..65535 } ?: return@askDebugValue
                prefs.edit().putInt("port", port).commit()
                restartDebugServer(act)
            }
        },
        actionRow(act, R.drawable.lucide_badge_check, act.getString(R.string.settings_debug_token),
            { prefs.getString("token", "").orEmpty().ifEmpty { "—" } }) {
            askDebugValue(act, act.getString(R.string.settings_debug_token), prefs.getString("token", "").orEmpty(), false) { v ->
                prefs.edit().putString("token", v).commit()
                restartDebugServer(act)
            }
        },
        actionRow(act, R.drawable.lucide_refresh_cw, act.getString(R.string.settings_debug_reset), null) {
            prefs.edit().remove("enabled").remove("lan").remove("port").remove("token").commit()
            restartDebugServer(act)
        },
        actionRow(act, R.drawable.lucide_eye, act.getString(R.string.settings_debug_hide), null) {
            prefs.edit().putBoolean("hidden", true).commit()
            content.removeView(label)
            content.removeView(card)
            Toast.makeText(act, act.getString(R.string.settings_toast_debug_hidden), Toast.LENGTH_SHORT).show()
        },
    )
    rows.forEachIndexed { i, r ->
        if (i > 0) card.addView(Ui.divider(act, 52))
        card.addView(r)
    }
    content.addView(label)
    content.addView(card)
}
