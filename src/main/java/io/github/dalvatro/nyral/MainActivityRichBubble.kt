/*
 * Builds and refills the AI reply rows of the chat list. Each reply container gets, in order, an
 * optional group header, then a bubble holding either a one-line progress summary or separate
 * think and tool rows, then the rendered answer segments, then a replay speaker icon. New rows
 * come from aiBubbleWithThinking. Reused rows go through bindAiRichPooled, which first strips the
 * container with recycleAiRichChildren so its avatars, plain-text views and chat wrappers return
 * to the activity's pools before fillAiRich takes from those pools again. Markdown rendering goes
 * through one shared renderer kept at file level.
 */
package io.github.dalvatro.nyral

import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.github.dalvatro.nyral.render.MarkdownContentRenderer

/**
 * Created on the first renderCore call and rebuilt whenever a different activity calls, so each
 * activity uses a renderer built with its own markwon and lock.
 */
private var renderCoreInst: MarkdownContentRenderer? = null
private var renderCoreOwner: MainActivity? = null

/**
 * Creates a new vertical reply container and fills it. In chat mode the width wraps so the bubble
 * can shrink to its text; otherwise the container spans the full width.
 */
internal fun MainActivity.aiBubbleWithThinking(
    thinking: String, content: String, toolsJson: String = "", timelineJson: String = "", id: Long = -1L
): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    clipChildren = false
    layoutParams = LinearLayout.LayoutParams(
        if (ModeConfig.chatMode()) LinearLayout.LayoutParams.WRAP_CONTENT else LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply {
        width = if (ModeConfig.chatMode()) LinearLayout.LayoutParams.WRAP_CONTENT else LinearLayout.LayoutParams.MATCH_PARENT
        gravity = Gravity.START
        topMargin = dp(8)
    }
    fillAiRich(this, thinking, content, toolsJson, timelineJson, id)
}

/**
 * The old children must go back to the pools first. fillAiRich only appends and takes from those
 * same pools, so skipping the recycle would stack the new reply under the old one.
 */
internal fun MainActivity.bindAiRichPooled(container: LinearLayout, row: ChatRow.AiRich) {
    recycleAiRichChildren(container)
    fillAiRich(container, row.thinking, row.content, row.tools, row.timeline, row.id)
}

/**
 * Counts thought characters across all think events and the number of tool events. For example,
 * think texts of 120 and 80 characters plus three tool events pass 200 and 3 to statusSummaryText.
 * The row is a fixed 26dp high, and a tap opens the full history sheet.
 */
private fun MainActivity.buildProgressSummaryRow(events: List<StatusEvent>): View {
    val thinkEvents = events.filter { it.type == "think" }
    val thoughtChars = thinkEvents.sumOf { it.text.length }
    val callCount = events.count { it.type == "tool" }
    val summary = TextView(this).apply {
        textSize = 12f
        setTextColor(Ui.SUB)
        maxLines = 1
        gravity = Gravity.CENTER_VERTICAL
        text = statusSummaryText(this@buildProgressSummaryRow, thoughtChars, callCount) + "  ▾"
        setOnClickListener(ClickRouter(this@buildProgressSummaryRow, events, 7))
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(26)
        )
    }
    return summary
}

/**
 * The header is looked up by id in chatRows, so it is added only when a matching AiRich row starts
 * a chat group. Every child is appended, so the caller must pass an empty box.
 */
internal fun MainActivity.fillAiRich(
    box: LinearLayout, thinking: String, content: String, toolsJson: String, timelineJson: String,
    id: Long = -1
) {
    // 聊天模式分组首条前加消息头
    val hrow = chatRows.firstOrNull { it.id == id } as? ChatRow.AiRich
    if (hrow != null && MainActivityRowsKt.chatGroupStart(this, hrow)) box.addView(MainActivityRowsKt.chatMsgHeader(this, hrow))
    // Split ahead of time because these parts are used either when there is no timeline or when
    // the timeline has no visible content.
    val parts = MdSyntaxKt.splitLongContent(content)
    // 进度轨由时间线、思考与工具记录重建
    val statusEvents = StatusTimelineParseKt.statusEventsOf(timelineJson, thinking, toolsJson)
    val contentSegs = StatusTimelineParseKt.parseTimeline(timelineJson)
    val bubble = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        clipChildren = false
        layoutParams = LinearLayout.LayoutParams(
            if (ModeConfig.chatMode()) chatMaxW() else LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    }

    // 首个子视图（或 lastOf 时）按 topDp 设上距，抵消其自身上内边距
    fun LinearLayout.addSegFirst(v: View, topDp: Int = if (ModeConfig.chatMode()) 18 else 4, lastOf: Boolean = false) {
        if (childCount == 0 || lastOf) {
            (v.layoutParams as? LinearLayout.LayoutParams)?.topMargin = dp(topDp) - v.paddingTop
        }
        addView(v)
    }

    // When the action track is off, all events collapse into the single summary row, placed with a
    // zero top gap.
    if (statusEvents.isNotEmpty() && !ModeConfig.actionTrack())
        bubble.addSegFirst(buildProgressSummaryRow(statusEvents), 0)

    // When the action track is on, each think or tool event gets its own row; events of any other
    // type are skipped.
    val displayEvents = if (ModeConfig.actionTrack()) statusEvents else emptyList()
    for (event in displayEvents) {
        val isThink = event.type == "think"
        if (!isThink && event.type != "tool") continue
        if (isThink) {
            val thinkRow = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(2), 0, dp(2))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            val label = TextView(this).apply {
                textSize = 13f
                setTextColor(THINK_TEXT)
                maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
                gravity = Gravity.CENTER_VERTICAL or Gravity.START
                text = thinkingSummaryLine(this@fillAiRich, event.text)
            }
            val chevron = ImageView(this).apply {
                setImageResource(R.drawable.ic_chevron_up)
                setColorFilter(THINK_TEXT)
                rotation = 90f // 收起态箭头指右
                contentDescription = getString(R.string.cd_expand)
            }
            thinkRow.addView(label, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            thinkRow.addView(
                chevron,
                LinearLayout.LayoutParams(dp(12), dp(12)).apply { marginStart = dp(3) }
            )
            thinkRow.clickYieldingBrowserEdge(this) {
                // toggleInlineDrawer reports whether the drawer is now open. The chevron turns to
                // 180 degrees when open and back to 90 when closed.
                val expanded = toggleInlineDrawer(this, thinkRow, listOf(event), null)
                chevron.animate()?.rotation(if (expanded) 180f else 90f)?.setDuration(200)?.start()
            }
            bubble.addSegFirst(thinkRow)
        } else {
            val toolCard = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(9), dp(12), dp(9))
                background = rounded(dp(12), floatBubbleColor(BUBBLE_AI))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(3); bottomMargin = dp(3) }
            }
            val name = TextView(this).apply {
                textSize = 13f
                setTextColor(BUBBLE_AI_TEXT)
                maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
                text = getString(R.string.tool_title, event.name)
            }
            val status = TextView(this).apply {
                textSize = 11f
                maxLines = 1
                // A blank result means the tool is still running. A positive ms adds the duration
                // to the label. For example, a non-error result with ms 1500 shows the success
                // label plus toolDurationText(1500). Results without a duration use the shorter ok
                // and error labels.
                text = when {
                    event.result.isBlank() -> getString(R.string.tool_running)
                    event.ms > 0 && toolIsError(event.result) ->
                        getString(R.string.tool_status_failed) + toolDurationText(event.ms)
                    event.ms > 0 -> getString(R.string.tool_status_success) + toolDurationText(event.ms)
                    toolIsError(event.result) -> getString(R.string.tool_status_err)
                    else -> getString(R.string.tool_status_ok)
                }
                // The colour ignores ms: muted while running, the fail colour for error results,
                // otherwise the ok colour.
                setTextColor(
                    when {
                        event.result.isBlank() ->
                            toolStatusMuted()
                        toolIsError(event.result) -> TOOL_STATUS_FAIL
                        else -> TOOL_STATUS_OK
                    }
                )
            }
            toolCard.addView(name, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            toolCard.addView(
                status,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    marginStart = dp(8)
                }
            )
            toolCard.clickYieldingBrowserEdge(this) {
                toggleInlineDrawer(
                    this, toolCard, listOf(event), null
                )
            }
            bubble.addSegFirst(toolCard)
        }
    }
    // Each timeline segment is indexed with its kind at 0 and its text at 1. Only non-blank
    // content segments are shown. firstSeg stays true until one of them actually produces a view,
    // so only that first view gets the top margin.
    if (contentSegs.isNotEmpty()) {
        var firstSeg = true
        for (segment in contentSegs) {
            @Suppress("UNUSED_VARIABLE")
            val kind = segment[0]; @Suppress("UNUSED_VARIABLE")
            val raw = segment[1]; @Suppress("UNUSED_VARIABLE")
            val rsn = segment[2]; @Suppress("UNUSED_VARIABLE")
            val ts = segment[3]; @Suppress("UNUSED_VARIABLE")
            val err = segment[4]; if (kind != "content" || raw.isBlank()) continue

            obtainSeg(id, raw)?.let { bubble.addSegFirst(it, lastOf = firstSeg); firstSeg = false }
        }
        // 时间线里没有可显示的正文段时退回整段正文
        if (firstSeg && content.isNotBlank()) {
            // This branch runs only when the timeline gave nothing visible. If part 0 produces no
            // view, addSegFirst still applies the margin to whichever view is first in an empty
            // bubble.
            parts.forEachIndexed { i, part ->
                obtainSeg(id, part)?.let { bubble.addSegFirst(it, lastOf = i == 0 && firstSeg); firstSeg = false }
            }
        }
    } else if (content.isNotBlank()) {
        // Without a timeline, the first part always gets its margin, even when think or tool rows
        // already sit above it.
        parts.forEachIndexed { i, part -> obtainSeg(id, part)?.let { bubble.addSegFirst(it, lastOf = i == 0) } }
    }
    // An empty bubble is never added, so chat mode never shows an avatar row with nothing beside
    // it.
    if (bubble.childCount > 0) box.addView(obtainChatWrap(bubble))
    // 语音开关回复：正文下方小喇叭，点听该条、再点停止；无正文不加
    if (content.isNotBlank()) try {
        box.addView(replayIcon(content, id))
    } catch (e: Exception) {
    }
}

// 聊天模式头像包到左侧：头像对齐气泡首行，不随正文高度撑开
private fun MainActivity.obtainChatWrap(box: View): View {
    // Outside chat mode the bubble is returned as is. In chat mode a pooled wrapper is reused if
    // one is available and is cleared first. The avatar is always added at index 0, which is how
    // recycleAiRichChildren later tells it apart from text views.
    if (!ModeConfig.chatMode()) return box
    return (((aiRichWrapPool.removeLastOrNull()) as LinearLayout?)
        ?: LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        isBaselineAligned = false // 头像文字基线与气泡首行混着对不齐，关掉后才真 top 对齐
        gravity = Gravity.TOP or Gravity.START
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { gravity = Gravity.START; topMargin = 0; bottomMargin = 0 }
    }).also { wrap ->
        wrap.removeAllViews()
        // 头像优先从池复用，复用时重新绑定
        val pooled: View? = aiAvatarPool.removeLastOrNull()
        if (pooled != null) Log.d("AVFIX", "aiAvatar POOL reuse stamp=" + AvatarConfig.avatarStamp())
        // A pooled avatar is rebound because it may still show the state it had when it was
        // recycled.
        val a = pooled?.also { bindAvatar(it as TextView, true) } ?: aiAvatar()
        wrap.addView(a, LinearLayout.LayoutParams(dp(40), dp(40)).apply { rightMargin = dp(8) })
        wrap.addView(box, LinearLayout.LayoutParams(
            box.layoutParams?.width ?: LinearLayout.LayoutParams.WRAP_CONTENT, // 保留段落视图指定宽
            LinearLayout.LayoutParams.WRAP_CONTENT))
    }
}

private const val HIST_SUM_ROW_DP = 26; private const val HIST_SUM_SP = 12f
/**
 * The protocol prefix is stripped only for display. Copying and the raw-text viewer both receive
 * the unstripped part. A blank display result returns null, and every caller skips null.
 */
private fun MainActivity.obtainSeg(id: Long, part: String): View? {
    val shown = ModeConfig.stripChatProtocolPrefix(part)
    if (shown.isBlank()) return null
    // 纯文本模式：复用池中的文字视图，复制时给原文
    if (ModeConfig.chatPlainText()) {
        val tv = obtainSegTv()
        tv.setChatPlainText(shown)
        makeCopyable(tv) { part }
        return tv
    }
    return obtainSegCore(id, shown, part)
}

/**
 * Markdown segments are built new each time rather than pooled. Text that starts with the artifact
 * marker gets 6dp top padding and a 10dp margin, instead of 10dp padding and an 8dp margin.
 */
private fun MainActivity.obtainSegCore(id: Long, shown: String, part: String): View {
    val seg = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = null
        setPadding(0, dp(if (shown.startsWith("📦 产物")) 6 else 10), 0, dp(8))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply {
                topMargin = dp(if (!shown.startsWith("📦 产物")) 8 else 10)
                bottomMargin = dp(4)
            }
    }
    val renderer = renderCore()
    for (segment in renderer.segments(shown)) {
        seg.addView(renderer.renderSegment(this, segment, shown, false))
    }
    // 长按打开原文（附召回来源）；打字机进行中不响应
    val onLong = View.OnLongClickListener {
        val holder = activeAiHolder
        if (holder != null && holder.hasActiveTypewriter()) return@OnLongClickListener false
        // A non-negative id maps to a session-relative key; for example, id 105 with
        // sessionBaseSeq 100 gives 5. A negative id falls back to the last message index, and the
        // recall source is used only when that key equals activeRecallSrcSeq.
        val seqKey = if (id >= 0) id - sessionBaseSeq else messages.size - 1L
        val src = if (id < 0 && activeRecallSrcSeq != seqKey) null else recallSourceBySeq[seqKey]
        LogStore.i("mem", "[recallsrc] get seq=$id key=$seqKey hit=${src != null} keys=${recallSourceBySeq.keys}")
        openRawText(part, src)
        true
    }
    seg.setOnLongClickListener(onLong)
    seg.isLongClickable = true
    // The listener is set on each rendered child as well, since a child that handles long presses
    // itself would otherwise keep the gesture from the segment.
    for (i in 0 until seg.childCount) {
        seg.getChildAt(i).setOnLongClickListener(onLong)
        seg.getChildAt(i).isLongClickable = true
    }
    return seg
}

/**
 * A new TextView is styled only when it is created. Pooled views keep that styling because
 * recycling resets only the text, minimum height, one tag and the long-click listener.
 */
private fun MainActivity.obtainSegTv(): TextView =
    (aiRichSegPool.removeLastOrNull()) as TextView? ?: TextView(this).apply {
        textSize = 15f; setLineSpacing(dp(3).toFloat(), 1.45f); includeFontPadding = false
        setTextColor(BUBBLE_AI_TEXT); setPadding(0, dp(10), 0, dp(8)); maxWidth = chatMaxW()
        background = null // 无气泡壳
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(8); bottomMargin = dp(4) }
    }

/** 回收段落子视图入池（行首头像、段文本视图、文字壳分流；消息头不回收） */
internal fun MainActivity.recycleAiRichChildren(container: LinearLayout) {
    // Children are always taken from index 0 until the container is empty. Header views are
    // dropped rather than pooled. Horizontal LinearLayouts are chat wrappers. In a wrapper, a
    // TextView at index 0 goes to the avatar pool and any other direct TextView goes to the
    // segment pool. Nested LinearLayouts, such as the bubble, are emptied and then the wrapper
    // itself is pooled. Other LinearLayouts are only emptied.
    while (container.childCount > 0) {
        val child = container.getChildAt(0)
        container.removeViewAt(0)
        if (child.tag == "nyral_msg_header") continue
        if (child is LinearLayout && child.orientation == LinearLayout.HORIZONTAL) {
            for (i in 0 until child.childCount) {
                val inner = child.getChildAt(i)
                if (i == 0 && inner is TextView) {
                    aiAvatarPool.add(inner)
                } else if (inner is TextView) {
                    inner.text = ""
                    inner.minimumHeight = 0
                    inner.setTag(1314475332, null)
                    inner.setOnLongClickListener(null)
                    aiRichSegPool.add(inner)
                } else if (inner is LinearLayout) {
                    inner.removeAllViews()
                }
            }
            child.removeAllViews()
            aiRichWrapPool.add(child)
            continue
        }
        if (child is LinearLayout) child.removeAllViews()
    }
}

/** MarkdownContentRenderer 单例（共用 Activity 的 Markwon 实例） */
internal fun MainActivity.renderCore(): MarkdownContentRenderer =
    renderCoreInst?.takeIf { renderCoreOwner === this }
        ?: MarkdownContentRenderer(markwon, markwonRenderLock) { chatMaxW() }.also { renderCoreInst = it; renderCoreOwner = this }

/**
 * A tap stops playback if this row is the one playing; otherwise it marks the icon live and
 * replays the body. The observer shows the live state only for a positive id whose row is
 * current, so rows with the default id never pulse.
 */
internal fun MainActivity.replayIcon(body: String, id: Long = -1L): View =
    ImageView(this).apply {
        setImageResource(R.drawable.ic_voice_on)
        setColorFilter(BUBBLE_AI_TEXT) // 气泡字色
        alpha = 0.55f
        scaleType = ImageView.ScaleType.FIT_CENTER
        contentDescription = getString(R.string.cd_replay)
        setPadding(0, dp(2), 0, dp(4))
        layoutParams = LinearLayout.LayoutParams(dp(22), dp(22))
        setOnClickListener { if (VoiceState.INSTANCE.playing && VoiceState.INSTANCE.currentRowId == id) {
            VoiceSpeaker.stop(); applyReplayIconState(this, false)
        } else { applyReplayIconState(this, true); VoiceSpeaker.replay(body, id) } }
        // 播放状态变化时刷新图标; 只在挂在窗口上时监听, 移出列表的图标不再被全局状态持有
        val onVoice = { d: Boolean -> post { applyReplayIconState(this, d && id > 0 && VoiceState.INSTANCE.currentRowId == id) }; Unit }
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // 挂上窗口时按当前播放态补刷一次
            override fun onViewAttachedToWindow(v: View) { VoiceState.INSTANCE.observe(onVoice); onVoice(VoiceState.INSTANCE.playing) }
            override fun onViewDetachedFromWindow(v: View) = VoiceState.INSTANCE.unobserve(onVoice)
        })
    }

/**
 * The live state shows full opacity and a pulse. The idle state stops the pulse and restores the
 * same image, tint and 0.55 alpha that a new icon starts with.
 */
private fun applyReplayIconState(icon: ImageView, live: Boolean) {
    if (live) {
        icon.alpha = 1f
        VoicePulse.INSTANCE.start(icon, Ui.PRIMARY)
    } else {
        VoicePulse.INSTANCE.stop(icon)
        icon.setImageResource(R.drawable.ic_voice_on)
        icon.setColorFilter(BUBBLE_AI_TEXT)
        icon.alpha = 0.55f
    }
}

// ── 进度历史弹窗（点进度摘要行打开：查看完整思考/工具调用记录） ──
fun showProgressHistoryDialog(activity: MainActivity, events: List<StatusEvent>) {
    val body = progressBodyText(activity, events)
    MainActivitySecuritySheetKt.showViewerSheet(activity, activity.getString(R.string.progress_expand), body)
}
