/*
 * The chat screen's streaming state (MainActivity.session). prepareStreamingRow starts a turn:
 * a new AiBubbleHolder, a ChatRow.Streaming at the end of the list whose bubble box bindBubble
 * creates once the row is in chatRows, the busy flag and the stop button. While the reply
 * streams, requestRefresh coalesces one refreshStream per frame, which keeps the turn in view and
 * syncs the draft into messages. finishStream ends a turn normally and leaves the finished bubble
 * in the list; resetStreamUi drops a turn's UI outright (session switch). turnId changes on every
 * start and reset, so late engine callbacks for an old turn can tell they are stale.
 */
package io.github.dalvatro.nyral

import android.view.View

class StreamUiBridge(private val host: MainActivity) {

    var aiBusy = false
        private set
    var streamingRow: ChatRow.Streaming? = null
        private set
    internal var turnId = 0L
        private set
    private var refreshPosted = false

    /** 开一轮回复：建 holder 和流式行，置忙并切到停止按钮。返回这一轮的 holder。 */
    internal fun prepareStreamingRow(): AiBubbleHolder {
        host.activeAiHolder?.resumeTypewriter()
        val h = AiBubbleHolder(host)
        turnId++
        host.activeAiHolder = h
        host.streamDraftIndex = -1
        aiBusy = true
        val row = ChatRow.Streaming(null, h)
        streamingRow = row
        host.removeWelcomeIntro()
        host.chatAdapter.add(row) { host.chatRec.post(StreamUiRunnable(this, 0)) }
        bindBubble(this, turnId, h)
        showBusy(true)
        return h
    }

    /** 正常收尾：流式行留在列表里展示打完的气泡，之后按 messages 重建时换成存档行。 */
    internal fun finishStream() {
        streamingRow = null
        aiBusy = false
        refreshPosted = false
        showBusy(false)
    }

    /** 丢弃当前回合的界面状态（切会话/新会话）。 */
    fun resetStreamUi() {
        turnId++
        host.activeAiHolder?.release()
        host.activeAiHolder = null
        streamingRow?.let { row -> if (host.chatRows.contains(row)) host.chatAdapter.remove(row) }
        streamingRow = null
        host.streamDraftIndex = -1
        refreshPosted = false
        if (aiBusy) { aiBusy = false; showBusy(false) }
    }

    /** 流式内容有变化：每帧最多刷新一次。 */
    internal fun requestRefresh() {
        if (refreshPosted || !aiBusy) return
        refreshPosted = true
        host.chatRec.postOnAnimation(StreamUiRunnable(this, 1))
    }

    private fun showBusy(busy: Boolean) {
        if (busy) {
            host.sendBtn.visibility = View.GONE
            host.attachBtn.visibility = View.GONE
            host.attachBtn2.visibility = View.VISIBLE
            host.micBtn.visibility = if (host.micBtn.visibility == View.VISIBLE) View.INVISIBLE else host.micBtn.visibility
            host.stopBtn.alpha = 1f
            host.stopBtn.visibility = View.VISIBLE
        } else {
            host.stopBtn.visibility = View.GONE
            host.stopBtn.alpha = 1f
            host.updateInputMode()
            host.updateJumpFab()
        }
        host.refreshStatusStrip()
    }

    companion object {
        /** 流式行提交后：把这一轮对齐到视口。 */
        @JvmStatic fun prepareRow(bridge: StreamUiBridge) {
            if (!bridge.aiBusy) return
            MainActivityScrollKt.alignTurnToViewport(bridge.host)
        }

        /** 每帧一次：跟随输出、同步草稿。 */
        @JvmStatic fun refreshStream(bridge: StreamUiBridge) {
            bridge.refreshPosted = false
            val host = bridge.host
            if (!bridge.aiBusy) return
            if (!host.scrollUserScrolled) MainActivityScrollKt.alignTurnToViewport(host)
            host.syncStreamingDraft(host.activeAiHolder)
        }

        /** 为该回合建气泡盒并挂到流式行；行已用占位视图绑定过时重建该行。 */
        @JvmStatic fun bindBubble(bridge: StreamUiBridge, turn: Long, holder: AiBubbleHolder) {
            val row = bridge.streamingRow ?: return
            if (bridge.turnId != turn || row.holder !== holder) return
            val box = AiBubbleLoadingKt.createStreamingBox(holder)
            row.bubbleBox = box
            AiBubbleLoadingKt.showLoading(holder)
            val pos = bridge.host.chatRows.indexOf(row)
            val vh = if (pos >= 0) bridge.host.chatRec.findViewHolderForAdapterPosition(pos) as? ChatAdapter.Holder else null
            if (vh != null && vh.content !== box) bridge.host.chatRec.post(ChatAdapterRunnable(bridge.host.chatAdapter, pos, 1))
        }
    }
}
