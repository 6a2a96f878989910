/*
 * The token statistics dialog of the settings screen. Two tabs, main model and memory model, show
 * the counts TokenStore holds (today and total input/output, number of requests); the clear button
 * asks once more and then empties the statistics. Tabs and the clear button share one listener
 * class (SettingsStatsClickListener: kind 0 → onStatsResetClick, other → onStatsRefreshClick),
 * which carries the tab state, the two tab labels, the stats read when the dialog opened and the
 * body text.
 */
package io.github.dalvatro.nyral

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref

/** Body text of one tab; mem = the memory-model tab. */
private fun statsText(act: SettingsActivity, mem: Boolean, stats: TokenStore.Stats, aux: TokenStore.AuxStats): String =
    if (mem) listOf(
        act.getString(R.string.settings_stats_input, fmtTokens(aux.prompt)),
        act.getString(R.string.settings_stats_output, fmtTokens(aux.completion)),
        act.getString(R.string.settings_stats_total, fmtTokens(aux.total)),
        act.getString(R.string.settings_stats_count, aux.count),
    ).joinToString("\n")
    else listOf(
        act.getString(R.string.settings_stats_today_input, fmtTokens(stats.dayPrompt)),
        act.getString(R.string.settings_stats_today_output, fmtTokens(stats.dayCompletion)),
        act.getString(R.string.settings_stats_today_total, fmtTokens(stats.dayPrompt + stats.dayCompletion)),
        act.getString(R.string.settings_stats_input, fmtTokens(stats.totalPrompt)),
        act.getString(R.string.settings_stats_output, fmtTokens(stats.totalCompletion)),
        act.getString(R.string.settings_stats_total, fmtTokens(stats.total)),
        act.getString(R.string.settings_stats_count, stats.count),
    ).joinToString("\n")

private fun render(state: Ref.BooleanRef, act: SettingsActivity, tabMain: TextView, tabMem: TextView,
                   stats: TokenStore.Stats, aux: TokenStore.AuxStats, body: TextView) {
    Ui.chip(tabMain, !state.element, act)
    Ui.chip(tabMem, state.element, act)
    body.text = statsText(act, state.element, stats, aux)
}

internal fun showTokenStats(act: SettingsActivity) {
    val (dlg, inner) = Ui.dialog(act, act.getString(R.string.settings_token))
    val state = Ref.BooleanRef()
    val stats = TokenStore.stats(act)
    val aux = TokenStore.auxStats(act)
    fun tab(res: Int) = TextView(act).apply {
        text = act.getString(res); textSize = 14f; gravity = Gravity.CENTER
        setPadding(0, Ui.dp(act, 8), 0, Ui.dp(act, 8))
    }
    val tabMain = tab(R.string.settings_tab_main_ai)
    val tabMem = tab(R.string.settings_tab_mem_ai)
    val body = TextView(act).apply {
        textSize = 14f; setTextColor(Ui.TEXT); setLineSpacing(0f, 1.3f)
        setPadding(Ui.dp(act, 4), Ui.dp(act, 14), Ui.dp(act, 4), Ui.dp(act, 14))
    }
    val refresh = SettingsStatsClickListener(state, act, tabMain, tabMem, stats, aux, body, 1)
    tabMain.setOnClickListener(refresh)
    tabMem.setOnClickListener(refresh)
    inner.addView(LinearLayout(act).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(tabMain, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = Ui.dp(act, 6) })
        addView(tabMem, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = Ui.dp(act, 6) })
    })
    inner.addView(body)
    inner.addView(LinearLayout(act).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(Ui.dialogCancelBtn(act, act.getString(R.string.settings_btn_close)) { dlg.dismiss() },
            LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = Ui.dp(act, 8) })
        addView(Ui.dangerBtn(act, act.getString(R.string.settings_btn_clear)) {}.apply {
            setOnClickListener(SettingsStatsClickListener(state, act, tabMain, tabMem, stats, aux, body, 0))
        }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = Ui.dp(act, 8) })
    })
    render(state, act, tabMain, tabMem, stats, aux, body)
    dlg.setOnDismissListener { if (act.statsDialog === dlg) act.statsDialog = null }
    act.statsDialog = dlg
    dlg.show()
}

/** A tab was tapped: the memory tab selects the memory stats, any other view the main ones. */
fun onStatsRefreshClick(state: Ref.BooleanRef, act: SettingsActivity, tabMain: TextView, tabMem: TextView,
                        stats: TokenStore.Stats, aux: TokenStore.AuxStats, body: TextView, v: View) {
    state.element = v === tabMem
    render(state, act, tabMain, tabMem, stats, aux, body)
}

/** Clear: asks once more, then empties the statistics and closes the dialogs. */
@Suppress("UNUSED_PARAMETER")
fun onStatsResetClick(state: Ref.BooleanRef, act: SettingsActivity, tabMain: TextView, tabMem: TextView,
                      stats: TokenStore.Stats, aux: TokenStore.AuxStats, body: TextView, v: View) {
    val (dlg, inner) = Ui.dialog(act, act.getString(R.string.settings_btn_clear))
    inner.addView(Ui.dialogText(act, act.getString(R.string.settings_dialog_clear_token)))
    inner.addView(LinearLayout(act).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(Ui.dialogCancelBtn(act, act.getString(R.string.dialog_cancel)) { dlg.dismiss() },
            LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = Ui.dp(act, 8) })
        addView(Ui.dangerBtn(act, act.getString(R.string.settings_btn_confirm_clear)) {
            TokenStore.reset(act)
            dlg.dismiss()
            act.statsDialog?.dismiss()
            Toast.makeText(act, act.getString(R.string.settings_toast_token_reset), Toast.LENGTH_SHORT).show()
            act.refreshers.forEach { it() }
        }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = Ui.dp(act, 8) })
    })
    dlg.show()
}
