/*
 * Decides what long-term memory goes into a turn's prompt. At the start of a session (after
 * resetSession) it adds the rolling summary once; on every turn it looks up the memories that
 * best match the user's latest message, with stricter thresholds than the memory_search tool. It
 * keeps the turn's text, so that recall, the answer gate and memory_search all leave out memories
 * whose words the conversation already holds (the user's question among them, once stored). The
 * last query and its result are kept so a retried turn does not search again; whether memory went
 * into the turn is kept for the input bar's memory dot. It also asks MemoryKeeper for a pass, so
 * messages saved since the last turn become memory. Recall never throws: a failure means no memory.
 */
package io.github.dalvatro.nyral

import android.content.Context

/** 每轮对话入口的记忆召回。 */
object MemoryGate {
    private val USER_MARKERS = listOf("用户:", "用户：", "User:", "user:", "[用户]", "【用户】")
    private val AI_MARKERS = listOf("AI:", "AI：", "助手:", "助手：", "Assistant:", "assistant:", "[AI]", "【AI】", "[助手]", "【助手】")

    @Volatile
    private var summaryDue = true
    @Volatile
    private var lastQuery: String? = null
    @Volatile
    private var lastBlock: String? = null
    /** The current turn's text without blanks, as recall got it. */
    @Volatile
    private var turnFlat = ""
    /** Whether the latest recall put memory into the turn; null until the turn has recalled. */
    @Volatile
    internal var recalled: Boolean? = null

    /** 切换或新建会话时调用：下一轮重新带上记忆摘要。 */
    fun resetSession() {
        summaryDue = true
        lastQuery = null
        lastBlock = null
    }

    /** 本轮要注入的记忆文本；没有可用记忆时返回 null。 */
    fun recall(ctx: Context, text: String): String? {
        turnFlat = text.filterNot { it.isWhitespace() }
        MemoryKeeper.kick()
        val parts = ArrayList<String>()
        try {
            if (summaryDue) {
                summaryDue = false
                loadSummary(MemoryKeeper.db(ctx))?.let { parts.add("【长期记忆摘要】(以对话为准)\n$it") }
            }
            val q = lastUserText(text).take(300)
            if (q.length >= 2) {
                val block = if (q == lastQuery) lastBlock else {
                    val hits = MemoryTools.find(ctx, q, 3, 0.55f, 0.5f)
                    val b = if (hits.isEmpty()) null else "【记忆参考】(可能相关,以对话为准):\n" +
                        hits.joinToString("\n") { "- [${MemoryDb.fmtTs(it.mem.ts)}] ${it.mem.content}" }
                    lastQuery = q
                    lastBlock = b
                    b
                }
                block?.let { parts.add(it) }
            }
        } catch (e: Exception) {
            LogStore.w("mem", "记忆召回失败: ${e.message ?: e.javaClass.simpleName}")
        }
        recalled = parts.isNotEmpty()
        return if (parts.isEmpty()) null else parts.joinToString("\n\n")
    }

    /** Whether the current turn's text already holds this memory's words. */
    internal fun inConversation(m: MemoryDb.Mem): Boolean =
        turnFlat.contains(m.content.removePrefix(MemoryKeeper.USER_PREFIX).removePrefix(MemoryKeeper.AI_PREFIX).filterNot { it.isWhitespace() })

    /**
     * The user's latest message in a history text, which puts the newest message first: what
     * follows the first line that starts with a user marker ("用户:" and the like), up to the next
     * line that starts with a user or assistant marker. A text without user markers (a single
     * prompt) is returned whole, trimmed.
     */
    fun lastUserText(history: String): String {
        var start = -1
        var markerLen = 0
        for (m in USER_MARKERS) {
            val i = firstLineStart(history, m)
            if (i >= 0 && (start < 0 || i < start)) { start = i; markerLen = m.length }
        }
        if (start < 0) return history.trim()
        val tail = history.substring(start + markerLen)
        var end = tail.length
        for (m in USER_MARKERS + AI_MARKERS) {
            val i = tail.indexOf("\n" + m)
            if (i in 0 until end) end = i
        }
        return tail.substring(0, end).trim()
    }

    private fun firstLineStart(s: String, marker: String): Int {
        if (s.startsWith(marker)) return 0
        val i = s.indexOf("\n" + marker)
        return if (i >= 0) i + 1 else -1
    }
}
