/*
 * Sealed set of streamed increments: content text, thinking text, tool call name and args, a
 * dropped leak with retry flag, or a retry request.
 */
package io.github.dalvatro.nyral

/** LLM 流式输出的一个增量包。 */
sealed interface Delta {
    data class Content(val text: String) : Delta

    data class Thinking(val text: String) : Delta

    data class ToolCall(val name: String, val args: String) : Delta

    data class LeakDropped(val reason: String, val raw: String, val retryable: Boolean) : Delta

    data class NeedRetry(val reason: String) : Delta
}
