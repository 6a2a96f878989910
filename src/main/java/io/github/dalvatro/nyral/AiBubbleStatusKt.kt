/*
 * Records tool calls and thinking as blocks on the bubble holder. showTool seals the current
 * content and appends a ToolBlock to both toolBlocks and timelineEvents. ModeConfig.actionTrack
 * decides whether it is drawn on the action track or as a tool row. setToolResult later fills in
 * the result of the latest tool block. statusEvents turns timelineEvents into StatusEvent pairs in
 * order for the progress history.
 */
package io.github.dalvatro.nyral

import android.content.Context

/** 工具返回后把结果写回最近一个工具块，并刷新其行 */
fun AiBubbleHolder.setToolResult(name: String, result: String) {
    // The result always goes to the most recent tool block; with no tool block it is dropped.
    val prev = toolBlocks.lastOrNull() ?: return
    prev.result = result
    prev.tlView?.let { it.text = host.safeTimelineText(prev.expandedText(host)) }
    if (!ModeConfig.actionTrack()) { sealToolRow(prev); return }
    // 动作轨：标题改回工具名并挂上完成徽记
    prev.titleView?.takeIf { it.text.toString() != prev.name }?.let { tv ->
        tv.text = prev.name
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, UiLucideKt.lucideBadgeCheck(Ui, host, THINK_TEXT, 14), null)
        tv.compoundDrawablePadding = host.dp(3)
    }
}

/** 显示一次工具调用：封存当前正文，记入工具块与时间轴，按模式走动作轨或工具行 */
fun AiBubbleHolder.showTool(name: String, arg: String) {
    AiBubbleLoadingKt.clearToolPending(this)
    AiBubbleSealKt.sealCurrentContent(this)  // 先封存当前正文，工具行排在其后
    AiBubbleLoadingKt.stopLoading(this)
    val tb = AiBubbleHolder.ToolBlock(name, arg).apply { startMs = System.currentTimeMillis() }
    toolBlocks.add(tb); timelineEvents.add(tb)
    if (ModeConfig.actionTrack()) {
        appendTrackEvent(tb)
    } else ensureToolRow(tb)
    host.chatRec.post { MainActivityScrollKt.alignTurnToViewport(host) }
}

/** 截前 20 个码点作片段，超长补省略号；空白返回省略号 */
fun AiBubbleHolder.snippet(s: String): String {
    val n = 20
    // Counts code points, so emoji are not split. A 30-code-point string gives its first 20 plus
    // "…".
    val cut = s.codePointCount(0, s.length)
    return if (cut > n) s.substring(0, s.offsetByCodePoints(0, n)).trim() + "…"
    else if (s.isNotBlank()) s else "…"
}

/** 时间轴事件按发生顺序展成 (StatusEvent, 原块) 对 */
fun AiBubbleHolder.statusEvents(): List<Pair<StatusEvent, Any>> =
    timelineEvents.mapNotNull { (
            it as? AiBubbleHolder.ThinkingBlock)?.let { b -> StatusEvent("think", b.text.toString(), "", "", "", 0L) to it } ?:
            (it as? AiBubbleHolder.ToolBlock)?.let { b -> StatusEvent("tool", "", b.name, b.arg, b.result.orEmpty(), 0L) to it }
        }

/** 思考摘要行：取首个非空行（去掉 Markdown 标记）的前 22 字，后接字数 */
fun thinkingSummaryLine(host: Context, text: String): String {
    // For "## Plan\nstep", markers are trimmed to give "Plan".
    val oneLine = text.lineSequence().map { it.trim().trim('#', '>', '-', '*', ' ') }.firstOrNull { it.isNotEmpty() }.orEmpty()
        .ifEmpty { host.getString(R.string.think_summary_fallback) }
    // The 22-character cut uses UTF-16 length, unlike snippet. The appended count is the full
    // text's length.
    val head = if (oneLine.length > 22) oneLine.take(22).trim() + "…" else oneLine
    return head + host.getString(R.string.think_summary_chars, text.length)
}
