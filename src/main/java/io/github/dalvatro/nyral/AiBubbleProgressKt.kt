/*
 * Builds and maintains a chat bubble's progress area. It is a vertical box with a one-line summary
 * row above a slot that holds one progress row at a time. intoProgressSlot shows a new row and
 * moves the slot's earlier rows into progressHistory. freezeProgress empties and hides the slot.
 * Both then call refreshProgressSummary, which fills the summary only while the slot is empty or
 * hidden. Tapping the summary opens a viewer sheet whose text progressBodyText builds from
 * statusEvents. ensureProgressArea must run first, because the other functions return early while
 * progressBox or progressAction is null.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

private const val PROGRESS_SUM_DP = 26
private const val PROGRESS_SUM_SIZE_SP = 12f

/** 从进度框里移除以该行为 tag 的附属视图 */
private fun AiBubbleHolder.closeDrawerOf(view: View) {
    // The row object itself is the tag, so a drawer view attached for that row is found in the box
    // and removed.
    progressBox?.let { box -> box.findViewWithTag<View>(view)?.let { box.removeView(it) } }
}

fun AiBubbleHolder.ensureProgressArea() {
    // Safe to call repeatedly: the box is built and added to the bubble only once.
    if (progressBox != null) return
    val box = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
    // 摘要行：单行，点击展开进度明细
    val sumRow = TextView(host).apply {
        textSize = PROGRESS_SUM_SIZE_SP; setTextColor(Ui.SUB)
        maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END; gravity = Gravity.CENTER_VERTICAL
        // -1 is MATCH_PARENT, so the row spans the full width at a fixed 26dp height.
        layoutParams = LinearLayout.LayoutParams(-1, host.dp(PROGRESS_SUM_DP))
        clickYieldingBrowserEdge(host) { AiBubbleMotionKt.tapFeel(this); showProgressHistory() }
    }
    // 进度槽：只容一条，新进度进来时旧的收进历史（见 intoProgressSlot）
    val cur = LinearLayout(host).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; layoutParams = LinearLayout.LayoutParams(-1, -2) }
    box.addView(sumRow); box.addView(cur)
    AiBubbleLoadingKt.addChatBubble(this, box)
    // These three fields are the null checks that every other progress function relies on.
    progressBox = box; progressSummary = sumRow; progressAction = cur
    refreshProgressSummary()
}

/** 冻结当前槽内事件进历史：槽隐藏，摘要行可点查看明细 */
fun AiBubbleHolder.freezeProgress() {
    val cur = progressAction ?: return
    // Always takes index 0, because each removal shifts the remaining children down.
    while (cur.childCount > 0) {
        val v = cur.getChildAt(0); cur.removeView(v)
        closeDrawerOf(v)
        progressHistory.add(v)
    }
    // Once hidden, the slot no longer counts as busy, so refreshProgressSummary shows the count
    // summary.
    cur.visibility = View.GONE
    progressSummary?.let { tv ->
        tv.clickYieldingBrowserEdge(host) { AiBubbleMotionKt.tapFeel(tv); showProgressHistory() }
        tv.isClickable = true
    }
    refreshProgressSummary()
    host.chatRec.post { MainActivityScrollKt.alignTurnToViewport(host) }
    Log.i("NyralFold", "freeze hist=${progressHistory.size} sum=${progressSummary?.text}")
}

/** 把一行放进进度槽：槽里原有的行先收进历史 */
fun AiBubbleHolder.intoProgressSlot(row: View) {
    ensureProgressArea()
    val cur = progressAction ?: return
    // Placing the row that is already shown does nothing, so it is never pushed into its own
    // history.
    if (row.parent === cur) return
    while (cur.childCount > 0) {
        val v = cur.getChildAt(0); cur.removeView(v)
        closeDrawerOf(v)
        progressHistory.add(v)
    }
    (row.parent as? ViewGroup)?.removeView(row)
    cur.addView(row, LinearLayout.LayoutParams(-1, -2).apply { gravity = Gravity.CENTER_VERTICAL })
    AiBubbleMotionKt.fadeUpIn(row)
    refreshProgressSummary()
    host.chatRec.post { MainActivityScrollKt.alignTurnToViewport(host) }
}

/** 进度明细正文：思考与工具事件逐条成段 */
fun progressBodyText(host: Context, events: List<StatusEvent>): String =
    events.mapNotNull { p -> when (p.type) {
        "think" -> host.safeTimelineText(p.text)
        "tool" -> buildString {
            append("🔧 ").append(p.name)
            if (p.arg.isNotBlank()) append(" · ").append(host.safeTimelineText(p.arg, 2000))
            if (p.result.isNotBlank()) append("\n→ ").append(host.safeTimelineText(p.result))
        }
        else -> null
    } }.joinToString("\n\n")

/** 摘要行刷新：槽空时显示思考/工具计数摘要，文字变化时淡入 */
fun AiBubbleHolder.refreshProgressSummary() {
    val sumRow = progressSummary ?: return
    // 槽里正有进度行时摘要留空
    val slotBusy = progressAction?.let { it.visibility == View.VISIBLE && it.childCount > 0 } == true
    val thinkDone = thinkingBlocks.sumOf { it.count }
    // If statusSummaryText throws, the summary becomes empty and the row is hidden.
    val summary = if (slotBusy) "" else runCatching { statusSummaryText(host, thinkDone, toolBlocks.size) }.getOrDefault("")
    val fresh = if (summary.isNotBlank()) "$summary  ▾" else ""
    val vis = if (fresh.isBlank()) View.GONE else View.VISIBLE
    if (sumRow.visibility != vis) {
        sumRow.visibility = vis
        // Posting defers the realignment until the visibility change has been laid out.
        host.chatRec.post { MainActivityScrollKt.alignTurnToViewport(host) }
    }
    // The fade runs only when the text actually changes, so repeated refreshes do not flicker.
    if (sumRow.text.toString() != fresh) {
        sumRow.text = fresh
        sumRow.alpha = 0.45f
        sumRow.animate().alpha(1f).setDuration(180).start()
    }
}

fun AiBubbleHolder.showProgressHistory() {
    val hist = statusEvents().map { it.first }; if (hist.isEmpty()) return
    MainActivitySecuritySheetKt.showViewerSheet(host, host.getString(R.string.progress_expand), progressBodyText(host, hist))
}
