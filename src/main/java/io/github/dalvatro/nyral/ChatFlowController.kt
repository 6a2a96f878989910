/*
 * Sends chat turns (MainActivity.chatFlow). doSend turns the input text and picked attachments
 * into a user message, then send stores it, shows the user bubble and starts a streaming row;
 * the engine runs on a worker thread once that row is laid out (resumeFlow). LocalEngine.chat
 * gets the recent conversation as one transcript, newest message first ("用户:" / "助手:" lines,
 * the form MemoryGate.lastUserText reads; the engine recalls memory from its first 1500
 * characters). Its callbacks arrive on the worker thread; each is posted to the UI thread through
 * the dispatch runnables and dropped if the turn is no longer current. The end
 * of a turn writes the assistant message into messages (replacing the draft), saves the session
 * and, on failure, adds an error card whose retry re-runs the last user message.
 */
package io.github.dalvatro.nyral

import android.util.Log
import android.view.View
import android.widget.Toast

/**
 * A transcript holds at most the 24 most recent messages.
 */
private const val HISTORY_MSGS = 24
/**
 * Each message body is cut to 6000 characters, with "…" appended.
 */
private const val HISTORY_MSG_CHARS = 6000
/**
 * The whole transcript is cut to 60000 characters, keeping the start, which is where the newest
 * messages are.
 */
private const val HISTORY_MAX_CHARS = 60000

/**
 * Carries the handoff from startTurn to resumeFlow and remembers the last sent message for
 * retryLast. Everything that touches host runs on the UI thread; only LocalEngine.chat runs on the
 * worker thread.
 */
class ChatFlowController(private val host: MainActivity) {

    // 下一轮要交给引擎的内容（resumeFlow 取走）
    private var pendingHistory: String? = null
    private var pendingAttachments: List<LocalEngine.Attachment> = emptyList()
    /**
     * Holds the session turnId captured when the turn was queued. resumeFlow uses it to skip the
     * run if another turn has replaced this one.
     */
    private var pendingTurn = -1L
    // 最近一次发送的消息与附件；重试同一条消息时附件原样带上
    private var lastContent: String? = null
    private var lastAttachments: List<LocalEngine.Attachment> = emptyList()
    /**
     * The dot state last pushed to the host, so showRecall calls setMemDotState only when the
     * state changes.
     */
    private var shownDot = MemDotState.SEARCHING

    /** 新的用户消息：存入 messages、显示气泡并开始一轮回复。 */
    internal fun send(content: String, attachments: List<LocalEngine.Attachment>) {
        // The user message is added before the transcript is built, so
        // transcript(host.messages.size, …) starts with this message. The thinking, tools and
        // timeline fields are empty strings.
        host.messages.add(MemoryDb.SessionMsg("user", content, "", "", "", System.currentTimeMillis()))
        host.currentSaved = false
        host.appendUser(content)
        host.maybeSaveCurrent()
        // Remembered so a retry of this same text can reattach the same files.
        lastContent = content
        lastAttachments = attachments
        startTurn(transcript(host.messages.size, attachments), attachments)
    }

    /** 错误卡片的「重试」：按最后一条用户消息重跑一轮。空闲且有用户消息时才开始。 */
    internal fun retryLast(): Boolean {
        // Returns false without side effects while a reply is running or when no user message
        // exists.
        if (host.session.aiBusy) return false
        val last = host.messages.indexOfLast { it.role == "user" }
        if (last < 0) return false
        // Attachments are reused only if the last user message still equals the remembered
        // content; otherwise the retry carries none. The transcript ends at last+1, so any
        // assistant messages after it are left out.
        val atts = if (host.messages[last].content == lastContent) lastAttachments else emptyList()
        startTurn(transcript(last + 1, atts), atts)
        return true
    }

    private fun startTurn(history: String, attachments: List<LocalEngine.Attachment>) {
        // turnId is read after prepareStreamingRow, and every callback of this turn carries that
        // value.
        host.session.prepareStreamingRow()
        pendingHistory = history
        pendingAttachments = attachments
        pendingTurn = host.session.turnId
        // Clears the earlier recall result so that a previous turn's hit or miss cannot show for
        // this turn.
        MemoryGate.recalled = null
        shownDot = MemDotState.SEARCHING
        host.setMemDotState(MemDotState.SEARCHING)
        // resumeFlow reads the pending fields set above, so they must be assigned before this
        // post.
        host.chatRec.post(TargetRunnable(3, this))
    }

    /**
     * 附件自带的文字（未入库文档的提取文本、PDF 的 pdf_page 指引）跟在本轮用户消息之后：
     * buildRouteMessages 只把它们当作消息正文里已有的内容，自己不再加。
     */
    private fun attachmentTexts(atts: List<LocalEngine.Attachment>): List<String> =
        atts.filter { !it.text.isNullOrBlank() }
            .map { if (it.stored) it.text!! else "[文件 ${it.name} 的内容]\n${it.text}" }

    /**
     * 最近若干条消息拼成对话记录，最新的在前（引擎只拿开头一段做记忆召回），多于一条时首行说明顺序；
     * 单条和总长都有上限，超出时保留开头。
     */
    private fun transcript(end: Int, atts: List<LocalEngine.Attachment>): String {
        // For example, with end 30, from is 6 and indices 29 down to 6 are visited, newest first.
        // Blank messages are skipped and do not count toward n.
        val from = maxOf(0, end - HISTORY_MSGS)
        val sb = StringBuilder()
        var n = 0
        for (i in end - 1 downTo from) {
            val m = host.messages[i]
            if (m.content.isBlank()) continue
            val body = m.content.trim().let { if (it.length > HISTORY_MSG_CHARS) it.take(HISTORY_MSG_CHARS) + "…" else it }
            if (sb.isNotEmpty()) sb.append("\n\n")
            sb.append(if (m.role == "user") "用户: " else "助手: ").append(body)
            // Attachment texts follow only the first non-blank message visited. From send and
            // retryLast, that is the user message at end-1.
            if (n == 0) attachmentTexts(atts).forEach { sb.append("\n\n").append(it) }
            n++
        }
        // The order note is added only when at least two messages were written.
        if (n > 1) sb.insert(0, "（以下对话按时间倒序，最新一条在最前）\n\n")
        // The cut happens after the note is inserted, so the note counts toward the limit.
        return if (sb.length > HISTORY_MAX_CHARS) sb.substring(0, HISTORY_MAX_CHARS) else sb.toString()
    }

    /**
     * Builds one callback per turn, capturing turn. Each event posts a runnable to the UI thread.
     * onDone and onError share ActionRunnable with [turn, message], where a null message means
     * success; deliverMessages unpacks that pair.
     */
    private fun engineCallback(turn: Long) = object : LocalEngine.Callback {
        private fun event(kind: String, vararg args: String) =
            host.runOnUiThread(ChatDispatchRunnable(this@ChatFlowController, kind, turn, args.toList(), 0))

        override fun onDelta(text: String) =
            host.runOnUiThread(StreamDispatchRunnable(this@ChatFlowController, text, turn, 1))
        override fun onThinkingStart() = event(EV_THINK_START)
        override fun onThinkingDelta(text: String) = event(EV_THINK, text)
        override fun onThinkingEnd() = event(EV_THINK_END)
        override fun onTool(name: String, arg: String) = event(EV_TOOL, name, arg)
        override fun onToolResult(name: String, out: String) = event(EV_TOOL_RESULT, name, out)
        // The count travels as a string and deliverItems parses it back; a value that does not
        // parse becomes 0.
        override fun onToolPending(name: String, argsChars: Int) = event(EV_TOOL_PENDING, name, argsChars.toString())
        override fun onDone(reply: String) =
            host.runOnUiThread(ActionRunnable(listOf(turn, null), reply, this@ChatFlowController, 6))
        override fun onError(msg: String) =
            host.runOnUiThread(ActionRunnable(listOf(turn, msg), "", this@ChatFlowController, 6))
    }

    /**
     * 记忆点：回复开始后显示本轮召回结果（召回到记忆为命中，没召回为未命中，尚未召回时隐去），
     * 到本轮结束。
     */
    private fun showRecall() {
        // Maps the recall result to the dot: true shows a hit, false shows a miss, and null hides
        // the dot.
        val state = when (MemoryGate.recalled) {
            true -> MemDotState.HIT
            false -> MemDotState.MISS
            null -> MemDotState.HIDDEN
        }
        if (state != shownDot) host.setMemDotState(state)
        shownDot = state
    }

    private fun current(turn: Long): AiBubbleHolder? {
        val s = host.session
        // Returns null when no reply is running or the turn has moved on, which turns every late
        // callback into a no-op.
        if (!s.aiBusy || s.turnId != turn) return null
        return host.activeAiHolder
    }

    /** 一轮结束：写入最终消息、落库、收起流式状态；出错时追加错误卡片。 */
    private fun finish(turn: Long, reply: String, error: String?) {
        val h = current(turn) ?: return
        host.setMemDotState(MemDotState.HIDDEN)
        // If nothing was streamed but the final reply has text, that text is put into the bubble
        // so it does not stay empty.
        if (plainContent(h).isBlank() && reply.isNotBlank()) h.appendContent(reply)
        h.finishStream()
        // The trimmed reply is preferred; when it is blank, the text the bubble already shows is
        // used instead.
        val content = reply.trim().ifEmpty { plainContent(h) }
        val thinking = thinkingSnapshot(h)
        val tools = toolsSnapshot(h)
        val timeline = timelineSnapshot(h)
        var index = -1
        // A message is written only when there is something to keep. It replaces the draft at
        // streamDraftIndex if that slot holds an assistant message, keeping the draft's timestamp;
        // otherwise it is appended. index stays -1 when nothing is written.
        if (content.isNotBlank() || thinking.isNotBlank() || tools.isNotBlank()) {
            val di = host.streamDraftIndex
            if (di in host.messages.indices && host.messages[di].role == "assistant") {
                host.messages[di] = MemoryDb.SessionMsg("assistant", content, thinking, tools, timeline, host.messages[di].ts)
                index = di
            } else {
                host.messages.add(MemoryDb.SessionMsg("assistant", content, thinking, tools, timeline, System.currentTimeMillis()))
                index = host.messages.size - 1
            }
            host.currentSaved = false
        }
        // The draft index and the stream state are cleared before maybeSaveCurrent runs.
        host.streamDraftIndex = -1
        host.session.finishStream()
        host.maybeSaveCurrent()
        // 打完的气泡与存档行一样：正文下方小喇叭，点听该条、再点停止
        if (content.isNotBlank()) h.bubbleBox?.addView(host.replayIcon(content, host.sessionBaseSeq.toLong() + index))
        // On error, the humanized text is shown, and the raw error is attached only when hasDetail
        // says it adds something; speech stops. On success with nothing written, a system note
        // appears and finishTurn receives 0.
        if (error != null) {
            val human = ErrorText.INSTANCE.humanize(host, error)
            host.appendError(human, if (ErrorText.INSTANCE.hasDetail(error, human)) error else "")
            VoiceSpeaker.stop()
        } else {
            if (index < 0) host.appendSys(host.getString(R.string.ma_sys_no_reply))
            VoiceSpeaker.finishTurn(if (index >= 0) host.sessionBaseSeq.toLong() + index else 0L)
        }
        host.refreshStatusStrip()
        if (host.browserPageIsInit() && host.browserPage.open) host.refreshBrowserCaption()
    }

    companion object {
        private const val EV_THINK_START = "think_start"
        private const val EV_THINK = "think"
        private const val EV_THINK_END = "think_end"
        private const val EV_TOOL = "tool"
        private const val EV_TOOL_RESULT = "tool_result"
        private const val EV_TOOL_PENDING = "tool_pending"

        /** 流式正文片段。 */
        @JvmStatic fun deliverText(cfc: ChatFlowController, text: String, turn: Long) {
            // Stale deltas are dropped. The first delta of a turn also reveals the recall dot, and
            // the same text is fed to speech.
            val h = cfc.current(turn) ?: return
            cfc.showRecall()
            h.appendContent(text)
            VoiceSpeaker.feed(text)
            cfc.host.session.requestRefresh()
            if (cfc.host.browserPageIsInit() && cfc.host.browserPage.open) cfc.host.refreshBrowserCaption()
        }

        /** 思考与工具事件：kind 选处理，items 为其参数。 */
        @JvmStatic fun deliverItems(cfc: ChatFlowController, kind: String, turn: Long, items: List<*>) {
            val h = cfc.current(turn) ?: return
            cfc.showRecall()
            // Missing arguments become empty strings, and an unknown kind changes nothing in the
            // bubble but still triggers a refresh.
            val a0 = items.getOrNull(0)?.toString() ?: ""
            val a1 = items.getOrNull(1)?.toString() ?: ""
            when (kind) {
                EV_THINK_START -> h.thinkingStart()
                EV_THINK -> h.thinkingDelta(a0)
                EV_THINK_END -> h.thinkingEnd()
                EV_TOOL -> h.toolStart(a0, a1)
                EV_TOOL_RESULT -> h.toolResult(a0, a1)
                EV_TOOL_PENDING -> h.toolPending(a0, a1.toIntOrNull() ?: 0)
            }
            cfc.host.session.requestRefresh()
            if (cfc.host.browserPageIsInit() && cfc.host.browserPage.open) cfc.host.refreshBrowserCaption()
        }

        /** 回合结束：items = [回合号, 错误信息或 null]。 */
        @JvmStatic fun deliverMessages(items: List<*>, reply: String, cfc: ChatFlowController) {
            // If the first item is not a Long, the call returns without finishing the turn.
            val turn = items.getOrNull(0) as? Long ?: return
            cfc.finish(turn, reply, items.getOrNull(1) as? String)
        }

        /** 流式行已就位：在后台线程跑这一轮。 */
        @JvmStatic fun resumeFlow(cfc: ChatFlowController) {
            // The pending fields are cleared before the turn check, so a repeated post finds
            // nothing to run. If the turn is no longer current, the history is dropped.
            val history = cfc.pendingHistory ?: return
            val atts = cfc.pendingAttachments
            val turn = cfc.pendingTurn
            cfc.pendingHistory = null
            cfc.pendingAttachments = emptyList()
            if (cfc.current(turn) == null) return
            val cb = cfc.engineCallback(turn)
            // Any throwable from the engine is logged and turned into onError, so the UI side
            // still finishes the turn through finish.
            Thread({
                try {
                    LocalEngine.chat(cfc.host, history, cb, atts)
                } catch (e: Throwable) {
                    Log.e("Nyral", "chat thread failed", e)
                    cb.onError(e.message ?: e.javaClass.simpleName)
                }
            }, "nyral-chat").start()
        }
    }
}

/** 发送输入框文字与待发附件；AI 忙时只提示。 */
internal fun MainActivity.doSend(attachments: List<LocalEngine.Attachment>) {
    // Returns when there is neither text nor an attachment.
    val text = input.text.toString().trim()
    if (text.isEmpty() && attachments.isEmpty()) return
    if (session.aiBusy) {
        Toast.makeText(this, R.string.toast_ai_busy, Toast.LENGTH_SHORT).show()
        return
    }
    val markers = attachments.mapNotNull { attachmentMarker(it) }
    val content = (markers + listOfNotNull(text.ifEmpty { null })).joinToString("\n")
    input.setText("")
    pendingAttachments.clear()
    attachPreviewRow.removeAllViews()
    attachPreviewWrap.visibility = View.GONE
    scrollUserScrolled = false
    chatFlow.send(content, attachments)
}

/**
 * 附件在消息里的标记，与气泡渲染认的格式一致：[图片]/[视频:名]/[音频]/[文件:名] + (att://key)。
 * PDF 页图只随 PDF 本身出现一次；没有入库的文本文档只写文件名。
 */
private fun MainActivity.attachmentMarker(a: LocalEngine.Attachment): String? {
    // An attachment with a source gets no marker at all.
    if (a.source != null) return null
    val key = a.name
    if (AttachmentStore.fileOf(this, key) == null) return "[文件:${a.name}]"
    // The display name comes from the "name" field of the stored metadata JSON. It falls back to
    // the key when the metadata is missing, the name is blank, or the JSON fails to parse.
    val display = try {
        AttachmentStore.metaOf(this, key)?.let { org.json.JSONObject(it).optString("name") }?.takeIf { it.isNotBlank() }
    } catch (_: Exception) { null } ?: key
    return when {
        a.mime.startsWith("image/") -> "[图片](att://$key)"
        a.mime.startsWith("video/") -> "[视频:$display](att://$key)"
        a.mime.startsWith("audio/") -> "[音频](att://$key)"
        else -> "[文件:$display](att://$key)"
    }
}

/** 取消进行中的回合。切会话时先把已收到的部分存进当前会话，再丢弃流式界面。 */
internal fun MainActivity.cancelActiveRequest(reason: LocalEngine.CancelReason) {
    // Does nothing when idle. Reasons other than a session switch only request the cancel, leaving
    // the UI to wind down through the engine callbacks.
    if (!session.aiBusy) return
    LocalEngine.requestCancel(reason)
    // On a session switch, the partial reply is sealed and flushed as a draft into the current
    // session before the streaming UI is reset.
    if (reason == LocalEngine.CancelReason.SESSION_SWITCH) {
        activeAiHolder?.let { h ->
            AiBubbleSealKt.sealCurrentContent(h)
            flushStreamingDraft(h)
        }
        setMemDotState(MemDotState.HIDDEN)
        session.resetStreamUi()
    }
}
