/*
 * The list part of SshConfigActivity: one row per saved SSH connection (name, user@host:port and
 * how it logs in), each opening the editor through ActivityClickListener kind 3.
 */
package io.github.dalvatro.nyral

import android.view.View
import android.widget.LinearLayout

/**
 * Rebuilds from scratch on every call. Each row gets its position i, which is the index showEditor
 * later uses into the same configs list.
 */
internal fun renderConfigList(act: SshConfigActivity, list: LinearLayout, configs: List<SshConfigStore.SshConfig>) {
    list.removeAllViews()
    // An empty list shows only a hint line and no rows.
    if (configs.isEmpty()) {
        list.addView(Ui.hint(act, act.getString(R.string.ssh_empty)).apply { setPadding(0, Ui.dp(act, 24), 0, 0) })
        return
    }
    configs.forEachIndexed { i, c ->
        val how = buildList {
            // A non-blank private key is described as key login; anything else is described as
            // password login, even with no password set.
            add(act.getString(if (!c.privateKey.isNullOrBlank()) R.string.ssh_desc_key else R.string.ssh_desc_pwd))
            if (c.hasProxy) add(act.getString(R.string.ssh_desc_proxy, c.proxyHost))
        }.joinToString(" · ")
        val row = Ui.card(act).apply {
            val p = Ui.dp(act, 14)
            setPadding(p, Ui.dp(act, 12), p, Ui.dp(act, 12))
            addView(Ui.itemTitle(act, c.name))
            addView(Ui.itemSub(act, "${c.user}@${c.host}:${c.port} · $how"))
            isClickable = true
            setOnClickListener(ActivityClickListener(act, i, 3))
        }
        list.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = Ui.dp(act, 8) })
    }
}

/**
 * Reached from a row tap with that row's position in the list.
 */
fun onConfigClick(act: SshConfigActivity, index: Int, v: View) {
    act.showEditor(index)
}
