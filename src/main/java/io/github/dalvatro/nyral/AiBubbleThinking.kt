/*
 * Streamed reasoning text is shown in one of two ways, chosen by ModeConfig.actionTrack(): as a
 * collapsible thinking row, or as steps in a vertical track column. showThinking opens or resumes
 * activeThinking. appendThinking streams text into it and records where the newest paragraph
 * starts (tailStart), and collapseThinking closes it. In track mode, trackCol, trackWrap and
 * trackEndRow are shared by every step, and the end row is re-added so it stays last.
 */
package io.github.dalvatro.nyral

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import io.github.dalvatro.nyral.AiBubbleHolder.ThinkingBlock
import io.github.dalvatro.nyral.AiBubbleHolder.ToolBlock

  /**
   * tailStart points just past the first blank line in the chunk. For example, with "ab" stored
   * and chunk "c\n\nd", the length becomes 6, boundary is 1, and tailStart = 6-4+1+2 = 5, which is
   * the index of 'd'.
   */
  fun AiBubbleHolder.appendThinking(text: String) {
      val b = activeThinking ?: return
      b.text.append(text)
      val boundary = text.indexOf("\n\n")
      if (boundary >= 0) {
          b.tailStart = b.text.length - text.length + boundary + 2
      } else if (b.text.length > text.length && straddleNewline(b, b.text.length - text.length, text)) {
          b.tailStart = b.text.length - text.length + 1
      }
      updateThinkingViews(b)
  }

  // 一条事件 = 一段赛道 (ThinkingBlock / ToolBlock)。
  fun AiBubbleHolder.appendTrackEvent(b: Any) {
      ensureTrackRow()
      val col = trackCol ?: return
      val isThink = b is ThinkingBlock
      val title: String
      val content: String
      if (b is ThinkingBlock) {
          title = snippet(AiBubbleLoadingKt.tailThinking(this, b).replace("\n", " ").trim())
          content = b.text.toString()
      } else if (b is ToolBlock) {
          title = b.name
          content = b.expandedText(host)
      } else return
      val row = LinearLayout(host).apply {
          orientation = LinearLayout.HORIZONTAL; gravity = Gravity.TOP; clipChildren = false
          layoutParams = LinearLayout.LayoutParams(-2, -2)
      }
      // 左侧隧道段
      val spine = buildTrackSpine(host, isThink)
      val node = spine.first; val discAnim = spine.second
      val right = LinearLayout(host).apply {
          orientation = LinearLayout.VERTICAL
          // The first step gets a 12dp top margin and later steps 20dp, which spaces them along
          // the spine.
          layoutParams = LinearLayout.LayoutParams(-2, -2).apply { marginStart = host.dp(4); topMargin = if (col.childCount == 0) host.dp(12) else host.dp(20); bottomMargin = 0 }
      }
      val titleTv = TextView(host).apply {
          text = title; textSize = 13f; setTextColor(THINK_TEXT)
          maxWidth = host.chatMaxW(); maxLines = 2; ellipsize = TextUtils.TruncateAt.END
          setPadding(host.dp(4), host.dp(2), host.dp(4), host.dp(2))
      }
      val tl = TextView(host).apply {
          textSize = 13f; setTextColor(THINK_TEXT); maxWidth = host.chatMaxW()
          setPadding(host.dp(12), host.dp(8), host.dp(12), host.dp(8))
          background = rounded(host.dp(12), floatBubbleColor(THINK_BG))
          elevation = host.dp(2).toFloat()
          this.text = content; visibility = View.GONE; setTextIsSelectable(true)
      }
      // 文案/小点可点展开
      val toggle: () -> Unit = {
          val show = tl.visibility != View.VISIBLE
          tl.visibility = if (show) View.VISIBLE else View.GONE
      }
      titleTv.setOnClickListener(AiBubbleActionClickListener(toggle, 1))
      discAnim.setOnClickListener(AiBubbleActionClickListener(toggle, 2))
      right.addView(titleTv)
      right.addView(tl)
      // Height -1 (match parent) lets the spine node stretch to the full height of the row.
      row.addView(node, LinearLayout.LayoutParams(host.dp(20), -1))
      row.addView(right, LinearLayout.LayoutParams(-2, -2))
      col.addView(row)
      ensureTrackEnd(col)
      // 尾巴之前那一段的文字列 bottomMargin 归零
      if (col.childCount >= 3) {
          val prev = col.getChildAt(col.childCount - 2)
          ((prev as? LinearLayout)?.getChildAt(1)?.layoutParams as? LinearLayout.LayoutParams)?.bottomMargin = 0
      }
      // Keeping these views lets later streaming updates rewrite the title and detail text in
      // place.
      when (b) { is ThinkingBlock -> { b.titleView = titleTv; b.tlView = tl } is ToolBlock -> { b.titleView = titleTv; b.tlView = tl } }
  }

  /**
   * The collapsed flag makes repeat calls do nothing. Clearing activeThinking makes later
   * appendThinking calls no-ops and makes the next showThinking start a new block.
   */
  fun AiBubbleHolder.collapseThinking() {
      val b = activeThinking ?: return
      if (b.collapsed) return
      b.collapsed = true
      activeThinking = null
      // track 模式下思维段已是赛道元素; 只有非 track 模式才封口 thinking row。
      if (!ModeConfig.actionTrack()) sealThinkRow(b)
  }

  fun AiBubbleHolder.ensureTrackEnd(col: LinearLayout) {
      // 每新段都删旧尾巴、 重建尾巴追加到末尾 = 终点线永远在最后一个 step 之下。
      trackEndRow?.let { col.removeView(it) }
      val end = buildRouteEndRow(host)
      col.addView(end)
      trackEndRow = end
  }

  /**
   * addChatBubble appends the existing wrapper again after it is detached, so the track moves
   * below the newest chat content. Only the first call creates the column.
   */
  fun AiBubbleHolder.ensureTrackRow() {
      val existing = trackCol
      if (existing != null) {
          // 已有赛道: 从原父容器脱离, 再 add 到末尾
          trackWrap?.let { wrap -> (wrap.parent as? ViewGroup)?.let { parent -> parent.removeView(wrap); AiBubbleLoadingKt.addChatBubble(this, wrap) } }
          return
      }
      val col = LinearLayout(host).apply {
          orientation = LinearLayout.VERTICAL
          layoutParams = LinearLayout.LayoutParams(-2, -2)
      }
      trackCol = col
      trackWrap = AiBubbleLoadingKt.addChatBubble(this, col)
  }

  /**
   * A resumed block gets "\n\n" appended directly, bypassing appendThinking, so tailStart is not
   * moved there. In track mode a resumed block also gets a new track row, and its stored views
   * switch to that row.
   */
  fun AiBubbleHolder.showThinking() {
      AiBubbleSealKt.sealCurrentContent(this)
      AiBubbleLoadingKt.stopLoading(this)
      // 已有未收起的活块 = 直接续着接; 否则新起一块。
      val b = activeThinking?.takeIf { !it.collapsed }?.apply { text.append("\n\n") }
          ?: ThinkingBlock().also { thinkingBlocks.add(it); timelineEvents.add(it); activeThinking = it }
      if (ModeConfig.actionTrack()) { appendTrackEvent(b); return }
      ensureThinkRow(b)
      refreshThinkSnippet(b, true)
  }

  /**
   * from must be at least 1, because the character before the chunk is read.
   */
  fun AiBubbleHolder.straddleNewline(b: ThinkingBlock, from: Int, text: String): Boolean {
      // 刚接上的这段以 \n 开头, 且前一个字符也是 \n
      return text.isNotEmpty() && text[0] == '\n' && b.text[from - 1] == '\n'
  }

  // 思维链标题刷新节流 = 一句刚打完(。！？；!?;), 或距上次刷新超过 0.6s 才换一次; 自管 lastTitleNs。
  // snippet 前先把换行换成空格再去首尾空白。
  fun AiBubbleHolder.updateThinkingTitle(b: ThinkingBlock, now: Long, apply: (String) -> Unit) {
      val fresh = AiBubbleLoadingKt.tailThinking(this, b).replace("\n", " ").trim()
      val last = fresh.lastOrNull()
      // An empty tail gives a null last character, so nothing is applied. lastTitleNs lives on the
      // holder, so the throttle is shared by all blocks.
      if (last != null && (last in "\u3002\uff01\uff1f\uff1b!?;" || now - lastTitleNs > 600_000_000L)) {
          lastTitleNs = now
          apply(snippet(fresh))
      }
  }

  fun AiBubbleHolder.updateThinkingViews(b: ThinkingBlock) {
      if (ModeConfig.actionTrack()) { updateTrackThinkingViews(b); return }
      refreshThinkSnippet(b)
  }

  /**
   * The detail text is rebuilt only while it is expanded and only when its length differs, so a
   * collapsed step costs nothing per chunk.
   */
  fun AiBubbleHolder.updateTrackThinkingViews(b: ThinkingBlock) {
      updateThinkingTitle(b, System.nanoTime()) { title ->
          val titleView = b.titleView
          if (titleView != null && titleView.text.toString() != title) titleView.text = title
      }
      val tlView = b.tlView
      if (tlView != null && tlView.visibility == View.VISIBLE) {
          val timelineText = host.safeTimelineText(b.text.toString())
          if (tlView.text.length != timelineText.length) tlView.text = timelineText
      }
  }

fun invokeToggleOnTap(toggle: () -> Unit, v: View) = toggle()

fun invokeToggleOnClick(toggle: () -> Unit, v: View) = toggle()
