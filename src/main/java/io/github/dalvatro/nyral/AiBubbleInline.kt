/*
 * Builds and updates the inline status rows inside an AI chat bubble. A thinking row shows a
 * rolling one-line snippet of the reasoning text plus a character count, and a tool row shows the
 * tool name and a running, success or failure status with its duration. The ensure functions build
 * a row once per block, store its views on the block and mount it through intoProgressSlot. The
 * refresh functions update it while text streams, and the seal functions finalize it. Tapping a
 * row opens a viewer sheet, and toggleInlineDrawer opens or closes a timeline drawer under an
 * anchor while holding the anchor still on screen.
 */
package io.github.dalvatro.nyral

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextSwitcher
import android.widget.TextView
import java.util.Locale

// 思维行 / 工具行：原地构建 + 抽屉开关（时间线、点击热区）。

fun buildThinkRowViews(host: MainActivity): List<View> {
    // The 26dp minimum height keeps the row from shrinking while the switcher swaps lines.
    val row = LinearLayout(host).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, host.dp(2), 0, host.dp(2))
        minimumHeight = host.dp(26)
        layoutParams = LinearLayout.LayoutParams(-1, -2)
    }
    // Both fades last 180ms multiplied by TypewriterCenter.slowMul(), so outgoing and incoming
    // text cross-fade over the same span.
    val label = TextSwitcher(host).apply {
        setFactory {
            TextView(host).apply {
                textSize = 13f
                setTextColor(THINK_TEXT)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }
        }
        inAnimation = AlphaAnimation(0f, 1f).apply {
            duration = (180 * TypewriterCenter.slowMul()).toLong()
        }
        outAnimation = AlphaAnimation(1f, 0f).apply {
            duration = (180 * TypewriterCenter.slowMul()).toLong()
        }
    }
    val count = TextView(host).apply {
        textSize = 11f
        setTextColor(THINK_TEXT)
        maxLines = 1
        gravity = Gravity.END
        // The count is right-aligned and at least 40dp wide, so a growing number changes the
        // label's share of the row less.
        minimumWidth = host.dp(40)
    }
    val arrow = ImageView(host).apply {
        setImageResource(R.drawable.ic_chevron_up)
        setColorFilter(THINK_TEXT)
        // The arrow stays GONE while thinking streams; only sealThinkRow makes it visible.
        rotation = 90f
        visibility = View.GONE
        contentDescription = host.getString(R.string.cd_expand)
    }
    // The label has width 0 and weight 1, so it fills whatever the count and arrow leave and
    // ellipsizes at the end.
    row.addView(label, LinearLayout.LayoutParams(0, -2, 1f))
    row.addView(count, LinearLayout.LayoutParams(-2, -2).apply { marginStart = host.dp(6) })
    row.addView(arrow, LinearLayout.LayoutParams(host.dp(12), host.dp(12)).apply { marginStart = host.dp(3) })
    // Callers destructure this list by position and cast each element, so the order and the types
    // must not change.
    return listOf(row, label, count, arrow)  // rowShell, label, countView, arrow
}

fun buildToolRowViews(host: MainActivity): List<View> {
    val row = LinearLayout(host).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(host.dp(12), host.dp(9), host.dp(12), host.dp(9))
        background = rounded(host.dp(12), floatBubbleColor(BUBBLE_AI))
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = host.dp(3)
            bottomMargin = host.dp(3)
        }
    }
    val label = TextView(host).apply {
        textSize = 13f
        setTextColor(BUBBLE_AI_TEXT)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    val status = TextView(host).apply {
        textSize = 11f
        maxLines = 1
    }
    row.addView(label, LinearLayout.LayoutParams(0, -2, 1f))
    row.addView(status, LinearLayout.LayoutParams(-2, -2).apply { marginStart = host.dp(8) })
    // The order is row, label, status, and ensureToolRow casts each element by that position.
    return listOf(row, label, status)  // rowShell, label, statusView
}

// 点击热区：整行可点进抽屉，但右侧 32dp 边缘内的触摸被吞掉，不触发整行点击。
fun View.clickYieldingBrowserEdge(host: MainActivity, onClick: () -> Unit) {
    val edge = host.dp(32)
    // Returning true consumes touches in the rightmost 32dp, so the click never fires there. For
    // example, at width 300px and edge 96px, any x above 204 is swallowed. A view of width 0 never
    // consumes touches.
    setOnTouchListener { v, event -> v.width > 0 && event.x > v.width - edge }
    setOnClickListener(AiBubbleActionClickListener(onClick, 0))
}

fun runOnEdgeClick(onClick: () -> Unit, v: View) = onClick()

fun hideView(v: TextView) {
    v.visibility = View.GONE
}

// ── 思维行 ──

fun AiBubbleHolder.ensureThinkRow(b: AiBubbleHolder.ThinkingBlock) {
    val existing = b.rowShell
    // On re-entry the row is only reattached if it was detached, and any seal fade is cancelled so
    // the count is shown again and the arrow hidden.
    if (existing != null) {
        if (existing.parent == null) intoProgressSlot(existing)
        b.countView?.apply { animate().cancel(); alpha = 1f; visibility = View.VISIBLE }
        b.arrow?.apply { animate().cancel(); alpha = 1f; visibility = View.GONE }
        return
    }
    val (rowView, label, count, arrow) = buildThinkRowViews(host)
    b.rowShell = rowView as LinearLayout
    b.label = label as TextSwitcher
    b.countView = count as TextView
    b.arrow = arrow as ImageView
    // Clearing the snippet state makes the next refreshThinkSnippet compare against an empty
    // history.
    b.lastSnippet = null
    b.lastSnippetNs = 0L
    b.rowShell?.let { row ->
        row.clickYieldingBrowserEdge(host) {
            AiBubbleMotionKt.tapFeel(row); toggleThinkDrawer(b)
        }
    }
    b.rowShell?.let {
        intoProgressSlot(it)
        // 进入思维块立刻出首行文字
        val firstSnippet = snippet(AiBubbleLoadingKt.tailThinking(this, b).replace("\n", " ").trim())
        // setCurrentText skips the switcher's fade, so the first line appears at once.
        b.label?.setCurrentText(firstSnippet)
        b.lastSnippet = firstSnippet
        refreshThinkCount(b)
    }
}

fun AiBubbleHolder.refreshThinkCount(b: AiBubbleHolder.ThinkingBlock) {
    val countText = host.getString(R.string.count_chars, b.count)
    val count = b.countView ?: return
    // The text is assigned only when it differs, which avoids a relayout on every streamed chunk.
    if (count.text.toString() != countText) {
        count.text = countText
    }
}

/**
 * promptTail=true：跳过句末 / 600ms 判断，立即刷新 snippet（内容不变时仍不刷新）。
 */
fun AiBubbleHolder.refreshThinkSnippet(b: AiBubbleHolder.ThinkingBlock, promptTail: Boolean = false) {
    refreshThinkCount(b)   // 计数常态刷新（即使这次不换 snippet）
    val label = b.label ?: return
    val now = System.nanoTime()
    val tail = AiBubbleLoadingKt.tailThinking(this, b).replace("\n", " ").trim()
    // An empty tail leaves the label unchanged.
    val lastChar = tail.lastOrNull() ?: return
    // 句末字符 / 强制刷新 / 距离上次切换 >600ms 才触发切换
    val shouldSwap = promptTail || lastChar in "。！？；!?;"
        || (now - b.lastSnippetNs) > 600_000_000L
    if (!shouldSwap) return
    val next = snippet(tail)
    // An unchanged snippet leaves lastSnippetNs alone, so the 600ms timer keeps running from the
    // last real swap.
    if (next == b.lastSnippet) return
    b.lastSnippetNs = now
    b.lastSnippet = next
    label.setText(next)
}

/**
 * 思维块封盖：设最终摘要行，淡出计数、显示展开箭头。
 */
fun AiBubbleHolder.sealThinkRow(b: AiBubbleHolder.ThinkingBlock) {
    val label = b.label ?: return
    // The summary is derived from the block's full text, not from the streamed tail.
    val summary = thinkingSummaryLine(host, b.text.toString())
    b.lastSnippet = summary
    label.setText(summary)
    b.countView?.let { count ->
        if (TypewriterCenter.sysAnimationsEnabled()) {
            count.animate().alpha(0f).setDuration(200)
                .withEndAction(TargetRunnable(1, count))
        } else count.visibility = View.GONE
    }
    b.arrow?.let { arrow ->
        arrow.visibility = View.VISIBLE
        // Without animations the arrow simply appears at its current alpha, which ensureThinkRow
        // reset to 1.
        if (TypewriterCenter.sysAnimationsEnabled()) {
            arrow.alpha = 0f
            arrow.animate().alpha(1f).setDuration(200).start()
        }
    }
    refreshProgressSummary()
}

// ── 工具行 ──

fun AiBubbleHolder.ensureToolRow(b: AiBubbleHolder.ToolBlock) {
    val existing = b.rowShell
    if (existing != null) {
        // A tool row only needs reattaching, because its running status is set only at creation.
        if (existing.parent == null) intoProgressSlot(existing)
        return
    }
    val (rowView, label, status) = buildToolRowViews(host)
    b.rowShell = rowView as LinearLayout
    b.label = label as TextView
    b.statusView = status as TextView
    b.rowShell?.let { row ->
        row.clickYieldingBrowserEdge(host) {
            AiBubbleMotionKt.tapFeel(row); toggleToolDrawer(b)
        }
    }
    b.rowShell?.let {
        intoProgressSlot(it)
        b.label?.text = host.getString(R.string.tool_title, b.name)
        b.statusView?.text = host.getString(R.string.tool_running)
        // The muted colour marks the running state until sealToolRow applies a success or failure
        // colour.
        b.statusView?.setTextColor(toolStatusMuted())
    }
}

/** 工具块封盖：刷最终结果，收尾"完成"。 */
fun AiBubbleHolder.sealToolRow(b: AiBubbleHolder.ToolBlock) {
    val status = b.statusView ?: return
    // A missing or zero durationMs falls back to the time elapsed since startMs, and the result is
    // clamped to at least 0.
    val duration = if (b.durationMs > 0) b.durationMs else System.currentTimeMillis() - b.startMs
    // For example, a non-error result with duration 850 gives the success text plus " · 850ms".
    val text = host.getString(if (toolIsError(b.result)) R.string.tool_status_failed else R.string.tool_status_success) + " · " + toolDurationText(duration.coerceAtLeast(0L))
    if (status.text.toString() != text) {
        status.text = text
    }
    status.setTextColor(if (toolIsError(b.result)) TOOL_STATUS_FAIL else TOOL_STATUS_OK)
    refreshProgressSummary()
}

/** 原地开/关时间线抽屉（展开进度面板与历史块共用）。 */
fun toggleInlineDrawer(
    host: MainActivity, anchor: View, events: List<StatusEvent>, onViewer: ((String, String) -> Unit)? = null
): Boolean {
    // Returns false without changes if the anchor is detached.
    val host0 = anchor.parent as? ViewGroup ?: return false
    // 若 anchor 的父级是横排 Row，则把抽屉挂到外层、该 Row 之后；否则直接挂在 anchor 之后。
    val (host_, insertAt) = if (host0 is LinearLayout && host0.orientation == LinearLayout.HORIZONTAL) {
        val outer = host0.parent as? ViewGroup ?: return false
        outer to (outer.indexOfChild(host0) + 1)
    } else {
        host0 to (host0.indexOfChild(anchor) + 1)
    }
    // Each drawer is tagged with its anchor view, so finding one means this call closes it. The
    // function returns true only when it opens a drawer.
    host_.findViewWithTag<View>(anchor)?.let {
        host_.removeView(it)
        return false
    }
    val drawer = buildThinkingDrawer(host, events, onViewer)
    drawer.tag = anchor
    // 插入前记下锚点屏幕位置，绘制前按漂移量滚动 chatRec 补回，使锚点保持不动。
    val before = IntArray(2); anchor.getLocationOnScreen(before)
    // 宽度按父容器内容宽（至少 120dp）精确测量；高度不限测量后封顶 dp(200)。
    val drawerW = (host_.width - host_.paddingLeft - host_.paddingRight)
        .coerceAtLeast(host.dp(120))
    drawer.measure(
        View.MeasureSpec.makeMeasureSpec(drawerW, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    )
    // The height is at least 1px and capped at 200dp. For example, a 900px measurement at density
    // 3 becomes 600px.
    val drawerH = drawer.measuredHeight.coerceAtLeast(1)
    val capH = host.dp(200)
    val finalH = if (drawerH > capH) capH else drawerH
    host_.addView(drawer, insertAt, LinearLayout.LayoutParams(-1, finalH).apply {
        topMargin = host.dp(4)
    })
    // 下一次绘制前量一次漂移并补偿，随即移除监听。
    host.chatRec.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            // The listener removes itself first, so the compensation runs only for the next frame.
            host.chatRec.viewTreeObserver.removeOnPreDrawListener(this)
            val now = IntArray(2); anchor.getLocationOnScreen(now)
            val drift = now[1] - before[1]
            // If the anchor moved down by drift pixels, scrolling the list by the same amount puts
            // it back where it was.
            if (drift != 0) host.chatRec.scrollBy(0, drift)
            return true
        }
    })
    return true
}

// 思维行点击：以查看表展示完整思考内容
fun AiBubbleHolder.toggleThinkDrawer(b: AiBubbleHolder.ThinkingBlock) {
    // The whole thinking text is wrapped as a single think event and shown in a viewer sheet;
    // toggleInlineDrawer is not used here.
    val events = listOf(StatusEvent("think", b.text.toString(), "", "", "", 0L))
    MainActivitySecuritySheetKt.showViewerSheet(host, host.getString(R.string.progress_expand), progressBodyText(host, events))
}

// 工具行点击：以查看表展示这次工具调用
fun AiBubbleHolder.toggleToolDrawer(b: AiBubbleHolder.ToolBlock) {
    // A null tool result is passed as an empty string.
    val events = listOf(StatusEvent("tool", "", b.name, b.arg, b.result ?: "", 0L))
    MainActivitySecuritySheetKt.showViewerSheet(host, host.getString(R.string.progress_expand), progressBodyText(host, events))
}

fun toolIsError(result: String?): Boolean {
    // A null result trims to an empty string and counts as success.
    val value = result?.trim().orEmpty()
    return value.startsWith("错误") || value.startsWith("参数错误")
}

/**
 * Keeps the RGB of THINK_TEXT and replaces its alpha with 0x73, about 45% opacity.
 */
fun toolStatusMuted(): Int = (THINK_TEXT and 0x00ffffff) or 0x73000000

val TOOL_STATUS_OK = 0xFF2E7D32.toInt()
val TOOL_STATUS_FAIL = 0xFFC62828.toInt()

/**
 * Durations under one second show as whole milliseconds. Longer ones show seconds with one decimal
 * in US locale, so 1530 becomes "1.5s".
 */
fun toolDurationText(ms: Long): String = when {
    ms < 1_000L -> "${ms}ms"
    else -> String.format(Locale.US, "%.1fs", ms / 1000.0)
}
