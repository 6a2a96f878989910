/*
 * Builds the sections of UpdateActivity's page into its column, in the order render() calls them:
 * a status card (checking, failed with a retry, a new version or up to date, plus the installed
 * version), the download channel chips with the Download button, the notes of the latest release,
 * the other releases as rows that expand to their notes, and a footer with the data source and a
 * link to all releases. Channel chips click through AiBubbleActionClickListener's default case and
 * history rows through ClickRouter's default case.
 */
package io.github.dalvatro.nyral

import android.graphics.Typeface
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** Channel the Download button uses; kept for the process so a re-render keeps the pick. */
private var selectedChannel = UpdateChecker.Channel.OFFICIAL

internal fun UpdateActivity.dp(v: Int) = Ui.dp(this, v)

private fun UpdateActivity.section(): LinearLayout = Ui.card(this, 14).apply {
    setPadding(dp(16), dp(14), dp(16), dp(14))
    column.addView(this, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
}

private fun UpdateActivity.line(text: CharSequence, size: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
    this.text = text
    textSize = size
    setTextColor(color)
    if (bold) typeface = Typeface.DEFAULT_BOLD
    setPadding(0, dp(2), 0, dp(2))
}

/** 状态卡：检查中 / 失败(可重试) / 有新版 / 已是最新，附当前版本。 */
internal fun UpdateActivity.buildStatus(snap: UpdateChecker.Snapshot?, latestTag: String?, hasUpdate: Boolean) {
    val card = section()
    val title = when {
        snap == null && loading -> getString(R.string.upd_checking)
        snap == null -> getString(R.string.upd_failed)
        hasUpdate -> getString(R.string.upd_new_version, latestTag)
        else -> getString(R.string.upd_up_to_date)
    }
    card.addView(line(title, 17f, if (hasUpdate) Ui.PRIMARY else Ui.TEXT, bold = true))
    card.addView(line(getString(R.string.upd_current_fmt, current), 13f, Ui.SUB))
    // A cached page being re-checked says so under the version line.
    if (snap != null && loading) card.addView(line(getString(R.string.upd_checking), 12f, Ui.SUB))
    if (snap == null && !loading) {
        card.addView(Ui.lightBtn(this, getString(R.string.upd_retry)) { refresh(true) },
            LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(10) })
    }
}

/** 下载通道选择 + 下载按钮。 */
internal fun UpdateActivity.buildChannels(latestTag: String?, hasUpdate: Boolean) {
    val tag = latestTag ?: return
    val card = section()
    card.addView(line(getString(R.string.upd_download), 15f, Ui.TEXT, bold = true))
    val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(8), 0, dp(8)) }
    val labels = listOf(
        UpdateChecker.Channel.OFFICIAL to R.string.upd_channel_official,
        UpdateChecker.Channel.GITHUB to R.string.upd_channel_github,
        UpdateChecker.Channel.GITEE to R.string.upd_channel_gitee,
    )
    for ((i, pair) in labels.withIndex()) {
        val (ch, res) = pair
        val chip = TextView(this).apply {
            text = getString(res); textSize = 13f; gravity = Gravity.CENTER
            setPadding(dp(8), dp(8), dp(8), dp(8))
            Ui.chip(this, ch == selectedChannel, this@buildChannels)
            setOnClickListener(AiBubbleActionClickListener({ selectedChannel = ch; render() }, 24))
        }
        row.addView(chip, LinearLayout.LayoutParams(0, -2, 1f).apply { if (i > 0) marginStart = dp(8) })
    }
    card.addView(row)
    val text = getString(R.string.upd_download)
    val btn = if (hasUpdate) Ui.primaryBtn(this, text) { doDownload(selectedChannel, tag) }
        else Ui.lightBtn(this, text) { doDownload(selectedChannel, tag) }
    card.addView(btn, LinearLayout.LayoutParams(-1, -2))
    card.addView(Ui.hint(this, getString(R.string.upd_download_hint)))
}

/** 最新版本的更新说明。 */
internal fun UpdateActivity.buildBody(latest: UpdateChecker.Release) {
    val card = section()
    card.addView(line(getString(R.string.upd_whats_new), 13f, Ui.SUB))
    card.addView(line(latest.name, 16f, Ui.TEXT, bold = true))
    card.addView(line(UpdateMdKt.shortDate(this, latest.publishedAt), 12f, Ui.SUB))
    card.addView(notes(latest))
}

/** 历史版本：除最新外逐条列出，点按展开说明。 */
internal fun UpdateActivity.buildHistory(snap: UpdateChecker.Snapshot, latestTag: String?) {
    column.addView(Ui.groupLabel(this, getString(R.string.upd_history)))
    for (r in snap.releases) {
        if (r.tag == latestTag) continue
        val open = r.tag in expanded
        val card = section()
        card.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(line(r.name, 15f, Ui.TEXT, bold = true), LinearLayout.LayoutParams(0, -2, 1f))
            addView(line(UpdateMdKt.shortDate(this@buildHistory, r.publishedAt), 12f, Ui.SUB))
            addView(line(if (open) "\u25be" else "\u25b8", 14f, Ui.SUB).apply { setPadding(dp(8), 0, 0, 0) })
        })
        if (open) card.addView(notes(r))
        card.setOnClickListener(ClickRouter(this, r, 19))
    }
}

/** ClickRouter 默认分支：展开 / 收起一条历史版本。 */
fun onReleaseClick(a: UpdateActivity, r: UpdateChecker.Release, v: View) {
    if (!a.expanded.remove(r.tag)) a.expanded.add(r.tag)
    a.render()
}

/** AiBubbleActionClickListener 默认分支：通道选择。 */
fun channelBtnClick(onClick: () -> Unit, v: View) = onClick()

/** 页脚：数据来源与全部版本链接。 */
internal fun UpdateActivity.buildFooter(snap: UpdateChecker.Snapshot?) {
    val source = snap?.source ?: UpdateChecker.Source.GITHUB
    val foot = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        setPadding(0, dp(16), 0, 0)
    }
    if (snap != null) foot.addView(line(getString(R.string.upd_source_fmt, snap.source.label, snap.latencyMs), 12f, Ui.SUB))
    foot.addView(line(getString(R.string.upd_all_releases), 13f, Ui.PRIMARY).apply {
        setPadding(dp(12), dp(8), dp(12), dp(8))
        setOnClickListener { openUrl(source.page) }
    })
    column.addView(foot, LinearLayout.LayoutParams(-1, -2))
}

private fun UpdateActivity.notes(r: UpdateChecker.Release): TextView {
    val body = UpdateMdKt.cleanBody(this, r)
    return TextView(this).apply {
        textSize = 14f; setTextColor(Ui.TEXT); setLineSpacing(dp(3).toFloat(), 1f)
        setPadding(0, dp(8), 0, 0)
        if (body.isBlank()) { text = getString(R.string.upd_empty_body); setTextColor(Ui.SUB) }
        else { text = UpdateMdKt.markdown(this@notes, body); movementMethod = LinkMovementMethod.getInstance() }
    }
}
