/*
 * Builds and maintains the Android views that display an AI chat bubble's content blocks.
 * attachContentView gives a block a styled TextView with long-press copy. ensureSegContainer later
 * swaps that view, at the same position, for a vertical LinearLayout bound to a
 * SegmentStreamApplier. sealContentPlaceholder adds a plain TextView at stream end for blocks that
 * never got one. contentSnapshot and hasActiveTypewriter read the block fields these set (view,
 * segApplier, revealed, done, typeActive, shownLen) to build copy text and report typing state.
 */
package io.github.dalvatro.nyral

import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.TextView

import io.github.dalvatro.nyral.render.SegmentStreamApplier

/** 为内容块建正文 TextView：按布局模式定边距/宽度，接上长按复制后挂进气泡。 */
fun AiBubbleHolder.attachContentView(b: AiBubbleHolder.ContentBlock): TextView {
    val tv = TextView(host).apply {
        movementMethod = LinkMovementMethod.getInstance()
        textSize = 15f
        setTextColor(BUBBLE_AI_TEXT)
        setLineSpacing(host.dp(3).toFloat(), 1.45f)
        includeFontPadding = false
        // There are three layouts: the wide agent body caps width at host.chatMaxW(); action-track
        // mode indents 24dp from the start and cuts maxWidth by the same 24dp, so the right edge
        // still stops at maxW; the default uses maxW.
        if (AiBubbleLoadingKt.agentWideBody(this@attachContentView)) {
            setPadding(0, host.dp(2), 0, host.dp(2))
            maxWidth = host.chatMaxW()
            layoutParams = (LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ) as LayoutParams).apply {
                topMargin = host.dp(2)
                bottomMargin = host.dp(8)
            }
        } else if (ModeConfig.actionTrack()) {
            setPadding(host.dp(4), host.dp(2), host.dp(4), host.dp(2))
            maxWidth = maxW - host.dp(24)
            layoutParams = (LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ) as LayoutParams).apply {
                marginStart = host.dp(24)
                topMargin = host.dp(2)
                bottomMargin = host.dp(8)
            }
        } else {
            // A block containing the artifact marker gets 6dp top padding plus a 10dp top margin,
            // 16dp in total, against 10 + 8 = 18dp for other blocks.
            setPadding(0, host.dp(if (b.text.toString().contains("📦 产物")) 6 else 10), 0, host.dp(8))
            maxWidth = maxW
            layoutParams = (LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ) as LayoutParams).apply {
                topMargin = host.dp(if (b.text.toString().contains("📦 产物")) 10 else 8)
                bottomMargin = host.dp(4)
            }
        }
    }
    // Copy text has the chat protocol prefix removed, and markdown is also stripped when
    // plain-text chat mode is on.
    host.makeCopyable(tv) {
        val raw = ModeConfig.stripChatProtocolPrefix(b.text.toString())
        if (ModeConfig.chatPlainText()) stripMarkdownForChat(this, raw) else raw
    }
    // Storing the view on the block is what ensureSegContainer, contentSnapshot and
    // hasActiveTypewriter later check.
    b.view = tv
    AiBubbleLoadingKt.addChatBubble(this, tv)
    return tv
}

/** 整条回合的可复制文本：各有字块按行拼接；已显示的正文块取视图上的文字。 */
fun AiBubbleHolder.contentSnapshot(): String = buildString {
    contentBlocks.forEach { b ->
        if (b.text.isBlank()) return@forEach
        // Blank blocks were already skipped, so the newline only ever separates two non-blank
        // entries.
        if (isNotEmpty()) append('\n')
        when {
            b.segApplier != null -> append(ModeConfig.stripChatProtocolPrefix(b.text.toString()).trim())
            b.view?.let { tv -> b.revealed && !b.text.contains("att://") }?: false ->
                append(b.view?.text?.toString() ?: b.text.toString())
            else -> append(ModeConfig.stripChatProtocolPrefix(b.text.toString()).trim())
        }
    }
}

/** 为块建 `SegmentStreamApplier` 的容器：顶替正文视图原来的位置；已建过则直接复用。 */
fun AiBubbleHolder.ensureSegContainer(b: AiBubbleHolder.ContentBlock): LinearLayout? {
    // An existing container is returned as is, so repeated calls do not rebuild it.
    b.segApplier?.container?.let { return it }
    // A TextView is made first so the container can borrow its layout params and its slot in the
    // parent.
    if (b.view == null) attachContentView(b) ?: return null
    val lay = LinearLayout(host).apply {
        orientation = LinearLayout.VERTICAL
        if (AiBubbleLoadingKt.agentWideBody(this@ensureSegContainer)) {
            setPadding(0, host.dp(2), 0, host.dp(2))
            layoutParams = b.view?.layoutParams
        } else if (ModeConfig.actionTrack()) {
            setPadding(host.dp(4), host.dp(2), host.dp(4), host.dp(2))
            layoutParams = b.view?.layoutParams
        } else {
            setPadding(0, host.dp(10), 0, host.dp(8))
            layoutParams = b.view?.layoutParams
        }
    }
    (b.view?.parent as? ViewGroup)?.let { p ->
        val idx = p.indexOfChild(b.view)
        p.removeView(b.view)
        p.addView(lay, idx)
    }
    // 长按打开原文查看；打字机还在输出时不接管长按。
    lay.setOnLongClickListener(LongClickDispatcher(this, b, 0))
    lay.isLongClickable = true
    // Setting segApplier last makes it the marker that the early return above and contentSnapshot
    // rely on.
    b.segApplier = SegmentStreamApplier(host.renderCore()).also { it.bind(lay) }
    return lay
}

/** 是否还有块在打字机输出中（正在打字，或已建视图但未完成的非表格块）。 */
fun AiBubbleHolder.hasActiveTypewriter(): Boolean = contentBlocks.any { b ->
    b.typeActive || (!b.done && !b.isTable && b.view != null)
}

/** 流结束封口：未建视图的有字块补一个正文 TextView，并把全部文字记为已显示。 */
fun AiBubbleHolder.sealContentPlaceholder(b: AiBubbleHolder.ContentBlock) {
    // Blocks that already have a view, or hold only whitespace, are left alone.
    if (b.view != null || b.text.isBlank()) return
    // Unlike attachContentView, this view gets no link movement method and no copy handler, and it
    // always uses 8dp top padding and margin.
    val tv = TextView(host).apply {
        textSize = 15f
        setTextColor(BUBBLE_AI_TEXT)
        setLineSpacing(host.dp(3).toFloat(), 1.45f)
        includeFontPadding = false
        if (AiBubbleLoadingKt.agentWideBody(this@sealContentPlaceholder)) {
            setPadding(0, host.dp(2), 0, host.dp(2))
            maxWidth = host.chatMaxW()
            layoutParams = (LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ) as LayoutParams).apply {
                topMargin = host.dp(2)
                bottomMargin = host.dp(8)
            }
        } else if (ModeConfig.actionTrack()) {
            setPadding(host.dp(4), host.dp(2), host.dp(4), host.dp(2))
            maxWidth = maxW - host.dp(24)
            layoutParams = (LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ) as LayoutParams).apply {
                marginStart = host.dp(24)
                topMargin = host.dp(2)
                bottomMargin = host.dp(8)
            }
        } else {
            setPadding(0, host.dp(8), 0, host.dp(8))
            maxWidth = maxW
            layoutParams = (LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ) as LayoutParams).apply {
                topMargin = host.dp(8)
                bottomMargin = host.dp(4)
            }
        }
    }
    b.view = tv
    AiBubbleLoadingKt.addChatBubble(this, tv)
    // Setting shownLen to the full length records all of the text as already displayed.
    b.shownLen = b.text.length
}

fun onSegLongClick(v: View, b: AiBubbleHolder.ContentBlock, h: AiBubbleHolder): Boolean {
    if (MainActivityScrollKt.aiTypewriting(h.host)) return false
    h.host.openRawText(ModeConfig.stripChatProtocolPrefix(b.text.toString()))
    return true
}
