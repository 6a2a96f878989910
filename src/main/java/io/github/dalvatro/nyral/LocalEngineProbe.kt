/*
 * Helpers for LocalEngine's request handling that scan chat message arrays, whose content is a
 * list of typed parts, for audio or video parts. They also strip video parts, cap and flag tool
 * output, and judge streaming probes against time limits. wrapToolResult builds on
 * looksLikeToolFailure. resetTuning restores the tune fields to the same numbers that probeVerdict
 * uses as its defaults.
 */
package io.github.dalvatro.nyral

import org.json.JSONArray

// ═══════════════ 工具 ═══════════════
/** 过长工具结果截断 */
fun LocalEngine.capOut(s: String): String {
    // Inputs over 60000 chars keep the first 60000 plus a marker, so the result slightly exceeds
    // the cap.
    if (s.length > 60000) {
        return s.take(60000) + "\n…[输出过长已截断]"
    }
    return s
}

/** 是否含音频部件 */
fun LocalEngine.hasAudioPart(messages: JSONArray): Boolean {
    for (i in 0 until messages.length()) {
        // Messages without a content array, such as plain string content, are skipped.
        val content = messages.optJSONObject(i)?.optJSONArray("content") ?: continue
        for (j in 0 until content.length()) {
            if (content.optJSONObject(j)?.optString("type") == "input_audio") return true
        }
    }
    return false
}

/** 是否含视频部件 */
fun LocalEngine.hasVideoPart(messages: JSONArray): Boolean {
    for (i in 0 until messages.length()) {
        val content = messages.optJSONObject(i)?.optJSONArray("content") ?: continue
        for (j in 0 until content.length()) {
            if (content.optJSONObject(j)?.optString("type") == "video_url") return true
        }
    }
    return false
}

/** 工具结果是否像失败: 含"错误/失败/已拦截"等字样 */
fun LocalEngine.looksLikeToolFailure(s: String): Boolean {
    return s.contains("错误") || s.contains("失败") ||
        s.contains("【安全确认】") ||
        s.contains("未知工具") ||
        s.contains("参数格式错误") ||
        s.contains("未找到") || s.contains("请指定") ||
        s.contains("已拦截") ||
        s.contains("浏览器桥接未初始化") ||
        s.contains("未获取到有效站点信息")
}

/** 流式探测判定: 总时长超限 / 首包超时 / 无进展超时 */
fun LocalEngine.probeVerdict(
    elapsedMs: Long,
    idleMs: Long,
    hasContent: Boolean,
    firstContentMs: Long = 90000L,
    stallMs: Long = 120000L,
    maxStreamMs: Long = 600000L
): LocalEngine.ProbeVerdict {
    // Total duration is checked first, so it wins even when idle time is also over its limit.
    if (elapsedMs >= maxStreamMs) {
        return LocalEngine.ProbeVerdict.TOTAL_DURATION_EXCEEDED
    }
    // The idle limit depends on whether content has arrived: idleMs=100000 fails with no content
    // (≥90000) but passes once content exists (<120000).
    if (idleMs >= (if (hasContent) stallMs else firstContentMs)) {
        return if (hasContent) LocalEngine.ProbeVerdict.NO_PROGRESS_TIMEOUT
        else LocalEngine.ProbeVerdict.FIRST_CONTENT_TIMEOUT
    }
    return LocalEngine.ProbeVerdict.OK
}

/** 探测阈值恢复默认 */
fun LocalEngine.resetTuning() {
    tuneFirstContentMs = 90000L
    tuneStallMs = 120000L
    tuneMaxStreamMs = 600000L
    tuneWaitNoticeMs = 30000L
}

/** 移除消息中的视频部件, 并把"已直发原视频"提示改写为附件导出提示; 返回移除的视频部件数 */
fun LocalEngine.stripVideoParts(messages: JSONArray): Int {
    var removed = 0
    // Works in place: messages and parts inside the passed array are modified directly.
    for (i in 0 until messages.length()) {
        val msg = messages.optJSONObject(i) ?: continue
        val content = msg.optJSONArray("content") ?: continue
        val kept = JSONArray()
        var videos = 0
        for (j in 0 until content.length()) {
            val part = content.optJSONObject(j)
            if (part?.optString("type") == "video_url") {
                videos++
            } else if (part != null) {
                if (part.optString("type") == "text") {
                    val text = part.optString("text")
                    if (text.contains("已直发原视频可直接观看")) {
                        val url = Regex("att://[^\\s|\"]+").find(text)?.value ?: ""
                        part.put(
                            "text",
                            "[视频附件 $url | 已落私有附件库 $url | 原视频字节本轮已移除, 需看画面调 file_export(name=\"$url\", dstDir=\"./exports\") 导出后自行处理]"
                        )
                    }
                }
                // Non-video parts, including rewritten text, are kept in order, and null entries
                // are dropped.
                kept.put(part)
            }
        }
        // Content is swapped only when a video was found, yet the text rewrite above already
        // changed the shared part object either way.
        if (videos > 0) {
            msg.put("content", kept)
            removed += videos
        }
    }
    return removed
}

/** 工具结果像失败时追加告警, 避免模型把失败当成功 */
fun LocalEngine.wrapToolResult(name: String, result: String): String {
    // Detection is by substring, so any result that mentions one of the listed words gets the
    // warning appended.
    if (looksLikeToolFailure(result)) {
        return "$result\n\n【注意】工具 $name 未成功执行, 结果不可用。不要假设它成功了, 请根据情况自行补救或向用户如实说明。"
    }
    return result
}
