/*
 * Caps the tool calls of one round so that the turn's total stays within its budget. It keeps the
 * leading calls, so each kept call keeps the index that its streamed id belongs to.
 */
package io.github.dalvatro.nyral

object ToolCallPairer {
    /** 本轮最多执行 limit - used 个调用; 保留前面的, 使序号与流式 id 对齐。 */
    fun allowedSubset(calls: List<Pair<String, String>>, used: Int, limit: Int): List<Pair<String, String>> =
        calls.take((limit - used).coerceAtLeast(0))
}
