/*
 * Decides which pending tool calls still run after the user stops a turn: only the calls that save
 * a product the user asked for (a download, an export, a written file), and only when their
 * arguments are a JSON object.
 */
package io.github.dalvatro.nyral

import org.json.JSONObject

object CancelSalvagePolicy {
    // 落盘类工具: 中断时补偿执行, 让已请求的产物不丢
    private val SAVE_TOOLS = setOf("web_save", "web_download", "file_export", "file_write")

    fun isEligible(name: String, args: String): Boolean {
        if (name.trim('_') !in SAVE_TOOLS) return false
        return try { JSONObject(args.trim()).length() > 0 } catch (_: Exception) { false }
    }
}
