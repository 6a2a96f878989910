/*
 * Manages chat sessions for MainActivity: it builds the drawer's session list, switches between
 * sessions or starts a new one, and persists the conversation to db. While a reply streams in,
 * syncStreamingDraft copies the live bubble into messages at streamDraftIndex and sets
 * currentSaved to false. maybeSaveCurrent later writes messages out and sets currentSaved back to
 * true. openSession and startNewSession both cancel the active request and save the current
 * conversation before replacing messages and session state. The shared state lives on
 * MainActivity: messages, currentSessionId, currentSaved, sessionBaseSeq, streamDraftIndex and
 * lastDraftSyncMs.
 */
package io.github.dalvatro.nyral

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/** 流式草稿同步进 messages 的最小间隔(ms); force 时不受此限。 */
private const val DRAFT_SYNC_INTERVAL_MS = 500L

/** 渲染一个可折叠的会话分组; 空列表整体不渲染。折叠态记在 sessionCollapsedKinds。 */
fun MainActivity.addSessionGroup(title: String, kind: Int, list: List<MemoryDb.SessionInfo>) {
    // An empty list adds neither a header nor a child container, so the group leaves no trace in
    // the drawer.
    if (list.isEmpty()) return
    val collapsed = sessionCollapsedKinds.contains(kind)   // 折叠态
    val ch = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        visibility = if (collapsed) View.GONE else View.VISIBLE
    }
    // ▸/▾ 指示, 点标题切换显隐
    val ind = TextView(this).apply {
        text = if (collapsed) "▸" else "▾"
        textSize = 12f; setTextColor(Ui.SUB)
        setPadding(0, 0, dp(6), 0)
    }
    val hdr = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(20), dp(10), dp(20), dp(10))
        isClickable = true
        addView(ind)
        addView(TextView(this@addSessionGroup).apply {
            text = title; textSize = 12f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(Ui.SUB)
        })
        addView(TextView(this@addSessionGroup).apply {
            text = "  " + list.size.toString(); textSize = 11f; setTextColor(Ui.SUB); alpha = 0.7f
        })
        setOnClickListener {
            // The click reads the container's live visibility rather than the captured collapsed
            // value, so repeated clicks keep toggling correctly.
            val nowVis = ch.visibility != View.VISIBLE   // 切换:当前折叠 → 展开
            ch.visibility = if (nowVis) View.VISIBLE else View.GONE
            ind.text = if (nowVis) "▾" else "▸"
            // The set outlives this view tree, so refreshSessionList's rebuild restores each
            // group's folded state.
            if (nowVis) sessionCollapsedKinds.remove(kind)
            else sessionCollapsedKinds.add(kind)
        }
    }
    // The header is added before its container, so the rows appear directly beneath it.
    sessionList.addView(hdr); sessionList.addView(ch)
    for (s in list) addSessionRow(ch, s, indent = true)
}

/** 渲染一项会话行。indent=true 用于定时任务分组内的子行(左侧多缩进)。
 *  短按打开会话, 长按弹出会话菜单。 */
fun MainActivity.addSessionRow(box: LinearLayout, s: MemoryDb.SessionInfo, indent: Boolean = false) {
    val row = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        val mh = dp(if (indent) 28 else 12)   // 定时任务子行多缩进，向分组↳暗示从属关系
        setPadding(mh, dp(10), dp(12), dp(10))
        // The null check means a fresh, unsaved conversation highlights no row.
        val isCur = currentSessionId != null && s.id == currentSessionId
        if (isCur) background = rounded(dp(10), Ui.INPUT_BG)   // 当前会话淡底 + 圆角
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(8), 0, dp(8), 0) }
        isClickable = true
        setOnClickListener(ClickRouter(this@addSessionRow, s, 9))
        isLongClickable = true
        // Returning true consumes the long press, so the click listener does not also open the
        // session.
        setOnLongClickListener(LongClickDispatcher(this@addSessionRow, s, 2))
    }
    row.addView(TextView(this).apply {
        text = (if (s.pinned) "📌 " else "") + s.title; maxLines = 1
        ellipsize = android.text.TextUtils.TruncateAt.END
        textSize = 14f; setTextColor(Ui.TEXT)
    })
    row.addView(TextView(this).apply {
        text = (if (s.pinned) getString(R.string.ma_pinned_prefix) else "") +
                fmtTime(s.updatedAt)
        textSize = 11f; setTextColor(Ui.SUB)
        // hierarchy 与内容简易分隔
        setPadding(0, dp(2), 0, 0)
    })
    box.addView(row)
}

/** 丢弃仍在 messages 里的流式草稿(仅当该位置确为 assistant 消息), 并复位草稿索引。 */
fun MainActivity.discardStreamingDraft() {
    // The index is checked because messages may have been cleared or replaced since the draft was
    // written. The role check keeps a non-assistant message at that slot from being deleted.
    if (streamDraftIndex in messages.indices && messages[streamDraftIndex].role == "assistant") {
        messages.removeAt(streamDraftIndex)
        LogStore.i("main", "丢弃流式草稿 idx=$streamDraftIndex")
    }
    // The index is reset even when nothing was removed, so the next sync appends a fresh draft.
    streamDraftIndex = -1
}

/** 最终取消/结束后的快照与落库(用确切正文覆盖草稿)。 */
fun MainActivity.flushStreamingDraft(holder: AiBubbleHolder?) {
    // The sync returns without writing when holder is null or the AI is not busy. In that case the
    // index test below decides whether there is anything to save.
    syncStreamingDraft(holder, force = true)   // 终态快照(强制: 不受间隔节流)
    if (streamDraftIndex in messages.indices) {
        maybeSaveCurrent()   // 终态落库
        LogStore.i("main", "流式草稿落库 len=${messages[streamDraftIndex].content.length} idx=" + streamDraftIndex)
    }
}

/** 把当前对话落库: 当前会话仍存在则覆盖, 否则新建会话。已保存或无消息时不做事。 */
fun MainActivity.maybeSaveCurrent(mode: Int = ModeConfig.modeValue()) {
    // currentSaved works as a dirty flag; only syncStreamingDraft in this code clears it.
    if (currentSaved || messages.isEmpty()) return
    // 已有会话沿用库中标题(可能已重命名); 新会话取第一条用户消息的前 20 字
    val title = currentSessionId?.let { MemoryDbDiagKt.sessionTitleOf(db, it) }
        ?: messages.firstOrNull { it.role == "user" }?.content
        ?.replace("\n", " ")?.take(20)
        ?: getString(R.string.ma_unnamed_session)
    val sid = currentSessionId
    // The existence check covers a session deleted while it was open; its content goes into a new
    // session instead.
    if (sid != null && MemoryDbDiagKt.sessionExists(db, sid)) {
        // sessionBaseSeq is passed along because messages may hold only a tail window starting at
        // that sequence.
        db.updateSession(sid, title, messages, mode, sessionBaseSeq)
    } else {
        if (sid != null) {
            LogStore.i("main", "当前会话已不存在 id=$sid, 另起新会话承载本次内容")
        }
        // A newly created session holds all of messages from sequence 0, so the base and the
        // MemoryGate state are reset with it.
        currentSessionId = db.saveSession(title, messages, mode)
        MemoryGate.resetSession()
        sessionBaseSeq = 0
    }
    currentSessionTitle = title
    currentSaved = true
}

/** 打开某会话:先落库当前,再载入目标(超过 MEM_WINDOW 时只载尾部)。
 *  locateSeq 非空时滚到该条并高亮, 否则停在底部。 */
fun MainActivity.openSession(id: Long, locateSeq: Int? = null) {
    // The request is cancelled first, so no streaming callback writes into messages after they are
    // replaced.
    cancelActiveRequest(LocalEngine.CancelReason.SESSION_SWITCH)
    maybeSaveCurrent()
    val total = db.countSessionMessages(id)
    // For example, with MEM_WINDOW at 100 and 130 stored messages, sessionBaseSeq becomes 30 and
    // only sequences 30 to 129 are loaded.
    val newBaseSeq = if (total > MEM_WINDOW) total - MEM_WINDOW else 0
    val loaded = if (total > MEM_WINDOW) {
        db.loadSessionMessagesTail(id, MEM_WINDOW)
    } else {
        db.loadSessionMessages(id)
    }
    // An empty result shows a toast and leaves the on-screen conversation unchanged.
    if (loaded.isEmpty()) {
        Toast.makeText(this, R.string.toast_no_messages, Toast.LENGTH_SHORT).show()
        return
    }
    if (newBaseSeq == 0) MemoryGate.resetSession()
    sessionBaseSeq = newBaseSeq
    // The view pools are cleared along with messages, so views built for the old session are not
    // reused.
    messages.clear()
    chatAdapter.clearPool()
    aiRichSegPool.clear()
    aiAvatarPool.clear()
    aiRichWrapPool.clear()
    messages.addAll(loaded)
    currentSaved = true
    currentSessionId = id
    currentSessionTitle = MemoryDbDiagKt.sessionTitleOf(db, id)
    db.touchSessionUsed(id)
    CapabilityScope.setSessionKind(db.sessionKindOf(id))
    scrollUserScrolled = false
    jumpFabAutoHidden = false
    activeAiHolder?.let { it.resumeTypewriter() }
    session.resetStreamUi()
    updateJumpFab()
    // The flag makes scrollAfterCommit act only once, however often the commit callback fires.
    var scrolled = false
    // 行提交后只滚动一次: 定位到 locateSeq, 或在用户未手动滚动时跳到底部
    val scrollAfterCommit: () -> Unit = {
        if (!scrolled) {
            scrolled = true
            if (locateSeq != null) {
                chatRec.post(StreamDispatchRunnable(locateSeq, this, id, 0))
            } else if (!scrollUserScrolled) {
                MainActivityScrollKt.jumpToBottom(this@openSession)
            }
        }
    }
    // Bottom anchoring is requested only when no specific message is being located.
    if (locateSeq == null) {
        (chatRec.layoutManager as? NyralLayoutManager)?.pendingAnchorBottom = true
    }
    buildRowsFromMessages {
        if (sessionBaseSeq > 0) {
            // 只载入了尾部窗口: 顶部插一条系统提示
            val hint = getString(R.string.ma_sys_window_hint, MEM_WINDOW)
            // The scroll waits for the hint insert to commit, so the positions it uses include
            // that row.
            chatAdapter.insert(0, ChatRow.Sys(nextTempRowId(), hint)) { scrollAfterCommit() }
        } else {
            scrollAfterCommit()
        }
    }
    refreshSessionList()
    closeDrawer()
}

/** (重)建会话列表。定时任务单独分组在前, 普通会话随后; 都为空时显示空态图标。 */
fun MainActivity.refreshSessionList() {
    sessionList.removeAllViews()
    val mode = ModeConfig.modeValue()
    // Each kind is capped at 20 sessions for the current mode. Kind 1 is the scheduled group,
    // which matches the kind passed to addSessionGroup below.
    val normal = db.listSessions(20, mode, 0)
    val scheduled = db.listSessions(20, mode, 1)
    if (normal.isEmpty() && scheduled.isEmpty()) {
        sessionList.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dp(64), 0, dp(64))
            addView(ImageView(this@refreshSessionList).apply {
                setImageResource(R.drawable.lucide_message_square)
                imageTintList = ColorStateList.valueOf(Ui.SUB)
                alpha = 0.4f
            }, LinearLayout.LayoutParams(dp(32), dp(32)))
        })
        // This early return shows only the empty-state icon, with no group header.
        return
    }
    addSessionGroup("定时任务", 1, scheduled)
    for (s in normal) addSessionRow(sessionList, s)
}

/** 新会话:先落库当前对话, 再清空界面与会话状态。 */
fun MainActivity.startNewSession() {
    cancelActiveRequest(LocalEngine.CancelReason.SESSION_SWITCH)
    maybeSaveCurrent()
    messages.clear()
    MemoryGate.resetSession()
    sessionBaseSeq = 0
    // Rows are cleared and the adapter notified directly; nothing is rebuilt from messages here.
    chatRows.clear()
    chatAdapter.notifyDataSetChanged()
    // Marking the empty conversation as saved keeps maybeSaveCurrent from storing it. The null id
    // makes the next save create a new session.
    currentSaved = true
    currentSessionId = null
    currentSessionTitle = null
    CapabilityScope.setSessionKind(0)
    if (summary != null) {
        appendSys(getString(R.string.ma_sys_loaded_summary))
    }
    appendWelcomeIntro()
    refreshSessionList()
    closeDrawer()
}

/** 把流式中的内容快照同步进 messages(写固定索引 streamDraftIndex, 不覆盖历史 assistant)。
 *  非 force 时受 DRAFT_SYNC_INTERVAL_MS 节流; 正文/思考/工具全空时不写。 */
fun MainActivity.syncStreamingDraft(holder: AiBubbleHolder?, force: Boolean = false) {
    if (holder == null || !session.aiBusy) return
    val now = System.currentTimeMillis()
    // For example, with the last sync at 1000 ms and now at 1300 ms, the 300 ms gap is under 500
    // and the sync is skipped. force bypasses this check.
    if (!force && now - lastDraftSyncMs < DRAFT_SYNC_INTERVAL_MS) return
    // The timestamp is updated before the blank check, so a blank snapshot still uses up the
    // interval.
    lastDraftSyncMs = now
    val pl = plainContent(holder)
    val th = thinkingSnapshot(holder);  val tc = toolsSnapshot(holder)
    if (pl.isBlank() && th.isBlank() && tc.isBlank()) return
    val tl = timelineSnapshot(holder)
    if (streamDraftIndex in messages.indices && messages[streamDraftIndex].role == "assistant") {
        // 同索引复写, 保留原时间戳
        messages[streamDraftIndex] = MemoryDb.SessionMsg("assistant", pl, th, tc, tl, messages[streamDraftIndex].ts)
    } else {
        // A new draft is appended at the end of messages and its index remembered, so later syncs
        // overwrite the same slot.
        streamDraftIndex = messages.size
        messages.add(MemoryDb.SessionMsg("assistant", pl, th, tc, tl, now))
        // The bubble header's time label is set to the draft's timestamp. The safe casts make this
        // a no-op if the header layout differs.
        session.streamingRow?.bubbleBox
            ?.let { it as? ViewGroup }?.findViewWithTag<View>("nyral_msg_header")
            ?.let { it as? ViewGroup }?.getChildAt(1)?.let { it as? TextView }
            ?.text = "  ${formatTimeTag(now)}"
    }
    // Setting currentSaved to false marks the conversation dirty, so the next maybeSaveCurrent
    // persists the draft.
    currentSaved = false
}

fun onSessionRowLongClick(act: MainActivity, s: MemoryDb.SessionInfo, v: View): Boolean {
    act.showSessionMenu(s); return true
}

/**
 * Scrolls the freshly opened session to locateSeq and highlights that row. A target before the
 * loaded tail window first reloads the whole session.
 */
fun restoreAndScrollToSeq(locateSeq: Int, act: MainActivity, id: Long) {
    with(act) {
        // locateSeq is an absolute sequence number; a value below sessionBaseSeq falls
        // outside the loaded tail.
        if (locateSeq < sessionBaseSeq) {
            // 目标在已载入窗口之前: 载入全部消息后再定位
            Toast.makeText(this, R.string.toast_loaded_far_history, Toast.LENGTH_LONG).show()
            MemoryGate.resetSession()
            sessionBaseSeq = 0
            val all = db.loadSessionMessages(id)
            messages.clear()
            messages.addAll(all)
            buildRowsFromMessages()
            val pos = rowOfSeq(locateSeq)
            chatRec.scrollToPosition(pos)
            // The highlight is posted so it runs after the scroll has laid out the
            // target row.
            chatRec.post(ActivityDispatchRunnable(this, pos, 1))
        } else {
            val pos = rowOfSeq(locateSeq)
            chatRec.scrollToPosition(pos)
            chatRec.post(ActivityDispatchRunnable(this, pos, 0))
        }
    }
}

/**
 * The row of the message with this sequence: message rows carry sessionBaseSeq plus the message
 * index as their id, while time tags and hints sit between them with negative ids. A message that
 * got no row (a blank one) gives the next message's row, and a sequence past the end the last row.
 */
private fun MainActivity.rowOfSeq(seq: Int): Int =
    chatRows.indexOfFirst { it.id >= seq }.let { if (it < 0) chatRows.lastIndex.coerceAtLeast(0) else it }

fun highlightRowAt(act: MainActivity, pos: Int) {
    act.chatAdapter.highlightRow(act.chatRows.getOrNull(pos))
}
