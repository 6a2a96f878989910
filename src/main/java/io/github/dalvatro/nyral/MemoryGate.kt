/*
 * Decides what long-term memory goes into a turn's prompt. At the start of a session (after
 * resetSession) it adds the rolling summary once; on every turn it looks up the memories that
 * best match the user's latest message, with stricter thresholds than the memory_search tool, and
 * leaves out those whose text the conversation already holds. The last query and its result are
 * kept so a retried turn does not search again. It also asks MemoryKeeper for a pass, so messages
 * saved since the last turn become memory. Recall never throws: a failure means no memory.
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

    /** 切换或新建会话时调用：下一轮重新带上记忆摘要。 */
    fun resetSession() {
        summaryDue = true
        lastQuery = null
        lastBlock = null
    }

    /** 本轮要注入的记忆文本；没有可用记忆时返回 null。 */
    fun recall(ctx: Context, text: String): String? {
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
                    val hits = MemoryTools.find(ctx, q, 3, 0.55f, 0.5f).filter { h ->
                        !text.contains(h.mem.content.removePrefix(MemoryKeeper.USER_PREFIX).removePrefix(MemoryKeeper.AI_PREFIX))
                    }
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
        return if (parts.isEmpty()) null else parts.joinToString("\n\n")
    }

    /**
     * The user's latest message in a history text: what follows the last line that starts with a
     * user marker ("用户:" and the like), up to the next line that starts with an assistant
     * marker. A text without user markers (a single prompt) is returned whole, trimmed.
     */
    fun lastUserText(history: String): String {
        var start = -1
        var markerLen = 0
        for (m in USER_MARKERS) {
            val i = lastLineStart(history, m)
            if (i > start) { start = i; markerLen = m.length }
        }
        if (start < 0) return history.trim()
        val tail = history.substring(start + markerLen)
        var end = tail.length
        for (m in AI_MARKERS) {
            val i = tail.indexOf("\n" + m)
            if (i in 0 until end) end = i
        }
        return tail.substring(0, end).trim()
    }

    private fun lastLineStart(s: String, marker: String): Int {
        val i = s.lastIndexOf("\n" + marker)
        if (i >= 0) return i + 1
        return if (s.startsWith(marker)) 0 else -1
    }
}
