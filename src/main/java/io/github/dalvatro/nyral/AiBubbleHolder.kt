/*
 * State of one live AI reply bubble. The AiBubble* extension files build and update its views;
 * this class carries what they share: the bubble box and content column, the ordered content,
 * thinking and tool blocks (timelineEvents keeps all three in arrival order), the track and
 * progress views, the waiting-dots timer, and the typewriter's pacing state. The stream calls
 * (appendContent, thinking, tool, finishStream) come from ChatFlowController on the UI thread;
 * liveTick steps every unfinished block once a frame until all are rendered.
 *
 * The bubble colours live here as top-level vars so the renderers share one set;
 * applyBubbleTheme copies them from a theme.
 */
package io.github.dalvatro.nyral

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextSwitcher
import android.widget.TextView
import io.github.dalvatro.nyral.render.SegmentStreamApplier

var THINK_TEXT: Int = DefaultTheme.thinkText
var THINK_BG: Int = DefaultTheme.thinkBg
var BUBBLE_AI: Int = DefaultTheme.bubbleAi
var BUBBLE_AI_TEXT: Int = DefaultTheme.bubbleAiText
var BUBBLE_USER: Int = DefaultTheme.bubbleUser
var BUBBLE_USER_TEXT: Int = DefaultTheme.bubbleUserText

fun applyBubbleTheme(t: AppTheme) {
    THINK_TEXT = t.thinkText
    THINK_BG = t.thinkBg
    BUBBLE_AI = t.bubbleAi
    BUBBLE_AI_TEXT = t.bubbleAiText
    BUBBLE_USER = t.bubbleUser
    BUBBLE_USER_TEXT = t.bubbleUserText
}

class AiBubbleHolder(internal val host: MainActivity) {

    /** 一段正文：流式文字、显示视图与打字机进度。 */
    class ContentBlock {
        val text = StringBuilder()
        var view: TextView? = null
        var segApplier: SegmentStreamApplier? = null
        var done = false
        var revealed = false
        var typeActive = false
        var typeFinishedRender = false
        var everVisible = false
        var dimmed = false
        // 表格段：流式期间不逐字显示，封口时整体渲染
        var isTable = false
        var shownLen = 0
        var maxShownW = 0
        var lastFrameNs = 0L
        var doneAtNs = 0L
        var lastAdvanceNs = 0L
        var lastSegApplyNs = 0L
        var doneRate0 = 0.0
        var lastRate = 0.0
        var inkAnim: ValueAnimator? = null
        var dimAnim: ValueAnimator? = null
        var dimBg: GradientDrawable? = null
        var dimBaseBg = 0
        var dimBaseText = BUBBLE_AI_TEXT
        var dimFactor = 1f
        var brightenMs = 220L
    }

    /** 一段思考：文字、最新一段的起点与思考行视图。 */
    class ThinkingBlock {
        val text = StringBuilder()
        var tailStart = 0
        var collapsed = false
        val count: Int get() = text.length
        var rowShell: LinearLayout? = null
        var label: TextSwitcher? = null
        var countView: TextView? = null
        var arrow: ImageView? = null
        var lastSnippet: String? = null
        var lastSnippetNs = 0L
        var titleView: TextView? = null
        var tlView: TextView? = null
    }

    /** 一次工具调用：参数、结果、耗时与工具行视图。 */
    class ToolBlock(val name: String, val arg: String) {
        var result: String? = null
        var startMs = 0L
        var durationMs = 0L
        var rowShell: LinearLayout? = null
        var label: TextView? = null
        var statusView: TextView? = null
        var titleView: TextView? = null
        var tlView: TextView? = null

        fun expandedText(ctx: Context): String = buildString {
            append(ctx.getString(R.string.timeline_tool)).append(": ").append(name)
            if (arg.isNotBlank()) append('\n').append(ctx.getString(R.string.timeline_arg)).append(": ").append(arg)
            val r = result
            if (r != null) append('\n').append(ctx.getString(R.string.timeline_result)).append(": ").append(r)
        }
    }

    internal var maxW = host.chatMaxW()
    internal var bubbleBox: ViewGroup? = null
    internal var contentCol: ViewGroup? = null
    internal val contentBlocks = ArrayList<ContentBlock>()
    internal var activeContent: ContentBlock? = null
    internal val thinkingBlocks = ArrayList<ThinkingBlock>()
    internal val toolBlocks = ArrayList<ToolBlock>()
    internal val timelineEvents: MutableList<Any> = ArrayList()
    internal var activeThinking: ThinkingBlock? = null
    internal var trackCol: LinearLayout? = null
    internal var trackWrap: View? = null
    internal var trackEndRow: View? = null
    internal var lastTitleNs = 0L
    internal var progressBox: LinearLayout? = null
    internal var progressSummary: TextView? = null
    internal var progressAction: LinearLayout? = null
    internal val progressHistory: MutableList<View> = ArrayList()

    // ---- 打字机节奏 ----
    internal var userTakeover = false
    internal var charBudget = 0.0
    internal var instFill = 0
    internal var instHead = 0
    internal val instDts = DoubleArray(RATE_RING)
    internal val instChars = DoubleArray(RATE_RING)
    internal var modelRate = 0.0
    internal var lastDeltaNs = 0L
    private var firstDeltaNs = 0L
    private var streamChars = 0L

    // ---- 等待指示 ----
    internal var dotsTimer: TextView? = null
    internal var dotsStartMs = 0L
    internal var bodyDots: View? = null
    internal var loadingRow: View? = null
    internal var loadingAnim: ValueAnimator? = null
    internal var pendingToolLabel: String? = null
    internal val uiHandler = Handler(Looper.getMainLooper())
    internal val dotsTicker: Runnable = object : Runnable {
        override fun run() {
            val t = dotsTimer ?: return
            if (released) return
            t.text = AiBubbleLoadingKt.dotsText(this@AiBubbleHolder)
            if (t.isAttachedToWindow) uiHandler.postDelayed(this, 1000) else t.postDelayed(this, 1000)
        }
    }
    internal var blinkRunnable: Runnable? = null
    internal var liveTicking = false
    internal val liveTick: Runnable = AiBubbleTask(this, 0)

    /** 整行只有工具标签（如 `<tool_call>`、`</invoke>`）的行。 */
    internal val PURE_TOOL_TAG_LINE = Regex("^\\s*</?\\s*(tool_call|tool_calls|function_calls|function|invoke|parameter|tool_result|tool_use|arguments)\\b[^>]*>\\s*$")

    private var released = false

    /** 流式正文：追加到当前块，遇到表格起止就切块，首个有字的块建视图并开始打字。 */
    internal fun appendContent(delta: String) {
        if (delta.isEmpty() || released) return
        noteDelta(delta.length, System.nanoTime())
        val b = activeContent ?: newContentBlock()
        b.text.append(delta)
        splitTableEdges()
        for (blk in contentBlocks) ensureContentView(blk)
        AiBubbleLoadingKt.startLiveTick(this)
    }

    internal fun thinkingStart() {
        if (released) return
        showThinking()
    }

    internal fun thinkingDelta(text: String) {
        if (released || text.isEmpty()) return
        if (activeThinking == null) showThinking()
        appendThinking(text)
    }

    internal fun thinkingEnd() {
        if (released) return
        collapseThinking()
        AiBubbleLoadingKt.ensureBodyDots(this)
    }

    internal fun toolStart(name: String, args: String) {
        if (released) return
        collapseThinking()
        showTool(name, args)
    }

    internal fun toolResult(name: String, out: String) {
        if (released) return
        toolBlocks.lastOrNull()?.let { if (it.durationMs <= 0L) it.durationMs = System.currentTimeMillis() - it.startMs }
        setToolResult(name, out)
        AiBubbleLoadingKt.ensureBodyDots(this)
    }

    internal fun toolPending(name: String, argsChars: Int) {
        if (released) return
        AiBubbleLoadingKt.showToolPending(this, name, argsChars)
    }

    /** 流结束：封口全部正文块，收起等待指示与进度槽，剩余文字由打字机走完。 */
    internal fun finishStream() {
        if (released) return
        collapseThinking()
        AiBubbleLoadingKt.clearToolPending(this)
        AiBubbleLoadingKt.stopLoading(this)
        AiBubbleLoadingKt.removeBodyDots(this)
        AiBubbleSealKt.sealCurrentContent(this)
        for (b in contentBlocks) {
            b.done = true
            sealContentPlaceholder(b)
        }
        if (progressBox != null) freezeProgress()
        AiBubbleLoadingKt.startLiveTick(this)
    }

    /** 回合被丢弃（切会话）：停掉所有计时与打字，不再接受更新。 */
    internal fun release() {
        released = true
        uiHandler.removeCallbacks(liveTick)
        liveTicking = false
        AiBubbleLoadingKt.stopLoading(this)
        AiBubbleLoadingKt.stopDotsTimer(this)
        for (b in contentBlocks) stopInkFade(b)
    }

    private fun newContentBlock(): ContentBlock {
        val b = ContentBlock()
        contentBlocks.add(b)
        timelineEvents.add(b)
        activeContent = b
        return b
    }

    private fun ensureContentView(b: ContentBlock) {
        if (b.view != null || b.text.isBlank()) return
        AiBubbleLoadingKt.stopLoading(this)
        val v: View? = if (ModeConfig.chatPlainText()) attachContentView(b) else ensureSegContainer(b)
        // 表格容器撑满气泡宽：wrap_content 的竖排容器不计 match_parent 的表格滚动视图，会量成 0 宽
        if (b.isTable && v is LinearLayout) v.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        if (v != null) AiBubbleLoadingKt.alignBodyFirstRow(this, v)
        AiBubbleLoadingKt.removeBodyDots(this)
        b.typeActive = true
    }

    /** 表格行单独成块：表格开始前的文字封口；表格结束后的文字另起一块。 */
    private fun splitTableEdges() {
        while (true) {
            val b = activeContent ?: return
            val s = b.text
            val cut = if (b.isTable) tableEndIn(s) else tableStartIn(s)
            if (cut < 0) return
            if (cut == 0 && !b.isTable) { b.isTable = true; continue }
            val rest = s.substring(cut)
            s.setLength(cut)
            val wasTable = b.isTable
            AiBubbleSealKt.sealCurrentContent(this)
            val nb = newContentBlock()
            nb.isTable = !wasTable
            nb.text.append(rest)
        }
    }

    // 文末若是表格行，返回连续表格行的起点；否则 -1。代码块内的竖线行不算表格。
    private fun tableStartIn(s: StringBuilder): Int {
        if (!AiBubbleSealKt.inTableTail(this, s)) return -1
        var end = s.length
        while (end > 0 && s[end - 1].isWhitespace()) end--
        var start = -1
        while (end > 0) {
            val nl = s.lastIndexOf("\n", end - 1)
            val line = s.substring(nl + 1, end).trim()
            if (!line.startsWith("|")) break
            start = nl + 1
            if (nl < 0) break
            end = nl
        }
        if (start < 0 || fenceCount(s, start) % 2 == 1) return -1
        return start
    }

    private fun fenceCount(s: StringBuilder, end: Int): Int {
        var n = 0
        var i = s.indexOf("```")
        while (i in 0 until end) { n++; i = s.indexOf("```", i + 3) }
        return n
    }

    // 表格块里出现第一行非表格内容时，返回该行起点；尚不能判断则 -1
    private fun tableEndIn(s: StringBuilder): Int {
        var p = s.indexOf("\n")
        while (p >= 0) {
            var j = p + 1
            while (j < s.length && (s[j] == ' ' || s[j] == '\t')) j++
            if (j >= s.length) return -1
            if (s[j] != '|') return p + 1
            p = s.indexOf("\n", p + 1)
        }
        return -1
    }

    private fun noteDelta(n: Int, now: Long) {
        if (lastDeltaNs != 0L) {
            instDts[instHead] = (now - lastDeltaNs) / 1e9
            instChars[instHead] = n.toDouble()
            instHead = (instHead + 1) % RATE_RING
            if (instFill < RATE_RING) instFill++
        }
        lastDeltaNs = now
        if (firstDeltaNs == 0L) firstDeltaNs = now
        streamChars += n
        val span = (now - firstDeltaNs) / 1e9
        if (span > 0.2) modelRate = streamChars / span
    }

    companion object {
        private const val RATE_RING = 8

        /** 每帧推进一次所有未完成的正文块；都完成后停帧。 */
        @JvmStatic fun runPosted(h: AiBubbleHolder) {
            if (h.released) { h.liveTicking = false; return }
            val now = System.nanoTime()
            var more = false
            for (b in h.contentBlocks.toList()) {
                if (b.typeFinishedRender) continue
                // 还没有视图的块等有字时由 appendContent 重新起帧
                if (b.view == null && b.segApplier == null) continue
                // 表格块封口即整体渲染：不再逐字走完（它的字不上屏）
                if (b.isTable && b.done) b.shownLen = b.text.length
                if (h.stepBlock(b, now)) more = true
            }
            if (more) h.uiHandler.postDelayed(h.liveTick, 16) else h.liveTicking = false
        }
    }
}
