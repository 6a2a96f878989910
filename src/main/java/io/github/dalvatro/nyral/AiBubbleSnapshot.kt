/*
 * Turns a live AI bubble into the four strings a stored assistant message keeps: the answer text,
 * the thinking text, the tools JSON array ({name, arg, result}) and the timeline JSON array
 * ({type, text, name, arg, result, ms}, with types content/think/tool in arrival order). The JSON
 * shapes are the ones StatusTimelineParseKt reads back when the message is shown again.
 */
package io.github.dalvatro.nyral

import org.json.JSONArray
import org.json.JSONObject

/** 正文：按到达顺序拼接各正文块；中间隔着思考或工具的块之间空一行。 */
fun plainContent(holder: AiBubbleHolder): String {
    val sb = StringBuilder()
    var gap = false
    for (ev in holder.timelineEvents) {
        if (ev !is AiBubbleHolder.ContentBlock) { gap = true; continue }
        if (ev.text.isBlank()) continue
        if (gap && sb.isNotEmpty() && !sb.endsWith("\n\n")) sb.append(if (sb.endsWith("\n")) "\n" else "\n\n")
        sb.append(ev.text)
        gap = false
    }
    return AiBubbleSealKt.stripPureToolTagLines(holder, sb.toString()).trim()
}

fun thinkingSnapshot(holder: AiBubbleHolder): String =
    holder.thinkingBlocks.map { it.text.toString().trim() }.filter { it.isNotEmpty() }.joinToString("\n\n")

fun toolsSnapshot(holder: AiBubbleHolder): String {
    if (holder.toolBlocks.isEmpty()) return ""
    val arr = JSONArray()
    for (t in holder.toolBlocks) arr.put(JSONObject().put("name", t.name).put("arg", t.arg).put("result", t.result ?: ""))
    return arr.toString()
}

fun timelineSnapshot(holder: AiBubbleHolder): String {
    val arr = JSONArray()
    for (ev in holder.timelineEvents) {
        when (ev) {
            is AiBubbleHolder.ContentBlock -> {
                val t = AiBubbleSealKt.stripPureToolTagLines(holder, ev.text.toString())
                if (t.isNotBlank()) arr.put(JSONObject().put("type", "content").put("text", t))
            }
            is AiBubbleHolder.ThinkingBlock ->
                if (ev.text.isNotBlank()) arr.put(JSONObject().put("type", "think").put("text", ev.text.toString()))
            is AiBubbleHolder.ToolBlock -> arr.put(
                JSONObject().put("type", "tool").put("name", ev.name).put("arg", ev.arg)
                    .put("result", ev.result ?: "").put("ms", ev.durationMs.toString())
            )
        }
    }
    return if (arr.length() == 0) "" else arr.toString()
}
