/*
 * One row of the chat list. The adapter keeps these in the activity's chatRows and builds a view
 * per row through MainActivityRowsKt. User and AiRich rows come from stored messages (their id is
 * sessionBaseSeq plus the message index), Sys/Error/Welcome get temporary negative ids, TimeTag
 * rows carry their own ids, and the single Streaming row holds the live reply bubble.
 */
package io.github.dalvatro.nyral

import android.view.View

sealed class ChatRow {
    abstract val id: Long

    /** 用户消息；构造参数叫 text，读取按 content。 */
    class User(override val id: Long, text: String, val ts: Long) : ChatRow() {
        val content: String = text
    }

    /** 已落库的 AI 回复：正文、思考、工具与时间线（JSON）。 */
    class AiRich(
        override val id: Long,
        val thinking: String,
        finalText: String,
        val tools: String,
        val timeline: String,
        val ts: Long,
    ) : ChatRow() {
        val content: String = finalText
    }

    class Sys(override val id: Long, val text: String) : ChatRow()

    class Error(override val id: Long, val msg: String, val detail: String) : ChatRow()

    class Welcome(override val id: Long) : ChatRow()

    /** 时间分隔；构造参数叫 label，读取按 text。id 取自独立的负数区间，不与临时行冲突。 */
    class TimeTag(val ts: Long, label: String) : ChatRow() {
        val text: String = label
        override val id: Long = nextTagId()
    }

    /** 流式输出的回复：bubbleBox 在气泡建好前为 null，期间显示占位视图。打完后留在列表里直到重建。 */
    class Streaming(var bubbleBox: View?, val holder: AiBubbleHolder) : ChatRow() {
        override val id: Long = nextStreamId()
    }

    private companion object {
        private var tagSeq = Long.MIN_VALUE / 2
        private var streamSeq = Long.MAX_VALUE
        @Synchronized fun nextTagId(): Long = ++tagSeq
        @Synchronized fun nextStreamId(): Long = streamSeq--
    }
}
