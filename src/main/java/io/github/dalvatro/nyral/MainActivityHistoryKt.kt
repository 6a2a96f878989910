@file:JvmName("MainActivityHistoryKt")
/*
 * Rebuilds the chat list from the session's messages and adds time separators.
 * buildRowsFromMessages walks the messages in order and skips the live streaming draft and empty
 * messages. It inserts a TimeTag before the first kept message and after any gap of at least
 * TIME_TAG_GAP. It then appends the streaming row and hands a copy to the adapter. After the
 * adapter commits, sBatchLoad stays set across two posts, and then video bubbles are reconciled.
 */
package io.github.dalvatro.nyral

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Thirty minutes in milliseconds: 30 * 60,000 = 1,800,000.
 */
val TIME_TAG_GAP = 30 * 60_000L

var tempRowSeq = 0L
internal fun MainActivity.buildRowsFromMessages(onCommitted: (() -> Unit)? = null) {
    chatRows.clear()
    var lastTs = 0L
    messages.forEachIndexed { i, m ->
        // 正在流式的占位行跳过。
        if (i == streamDraftIndex && session.streamingRow != null) return@forEachIndexed
        // 跳过内容、思考、工具全空的消息，避免多出空白气泡。
        if (m.content.isBlank() && m.thinking.isBlank() && m.tools.isBlank()) return@forEachIndexed
        // lastTs advances only for kept messages; with messages at 10:00, 10:29 and 10:58 only the
        // first gets a tag, since each gap is under 30 minutes.
        if (lastTs == 0L || m.ts - lastTs >= TIME_TAG_GAP) {
            chatRows.add(ChatRow.TimeTag(ts = m.ts, label = formatTimeTag(m.ts)))
        }
        lastTs = m.ts
        // Row ids are sessionBaseSeq plus the message index, so a rebuild over the same messages
        // and base gives the same ids.
        chatRows.add(
            if (m.role == "user") ChatRow.User(
                id = sessionBaseSeq.toLong() + i, text = m.content, ts = m.ts,
            ) else if (m.thinking.isBlank() && m.tools.isBlank() && m.timeline.isBlank()) {
                ChatRow.AiRich(
                    id = sessionBaseSeq.toLong() + i, thinking = m.thinking,
                    finalText = m.content, tools = m.tools,
                    timeline = m.timeline,
                    ts = m.ts,
                )
            } else {
                ChatRow.AiRich(
                    id = i.toLong() + sessionBaseSeq, thinking = m.thinking,
                    finalText = m.content, tools = m.tools, timeline = m.timeline,
                    ts = m.ts,
                )
            },
        )
    }
    // The streaming row goes last, after all committed messages, and is added only if not already
    // present.
    session.streamingRow?.let { if (!chatRows.contains(it)) chatRows.add(it) }
    chatAdapter.submit(chatRows.toList()) {
        onCommitted?.invoke()
        sBatchLoad = true
        // 两次 post：等列表 layout 完成后再释放批量加载标记并同步视频气泡
        chatRec.post(MainActivityRunnable(this, 5))
    }
}

fun postRowsRefresh(act: MainActivity) {
    act.chatRec.post(MainActivityRunnable(act, 3))
}

fun finishBatchLoad(act: MainActivity) {
    sBatchLoad = false
    act.reconcileVideoBubbles(act.chatRec)
    // 稍后再同步一次，滚动中则跳过
    act.chatRec.postDelayed(MainActivityRunnable(act, 4), 300L)
}

fun reconcileVideoBubblesIfIdle(act: MainActivity) {
    if (!sScrolling) act.reconcileVideoBubbles(act.chatRec)
}

// 时间分隔标签。当天 → hist_today + "HH:mm"；昨天 → hist_yesterday + "HH:mm"；
// 其余 → "yyyy-MM-dd HH:mm"。
internal fun MainActivity.formatTimeTag(ts: Long): String {
    val cal = Calendar.getInstance().apply { timeInMillis = ts }
    val now = Calendar.getInstance()
    val sameDay = cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
            cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
    val hhmm = SimpleDateFormat("HH:mm", Locale.getDefault()).format(ts)
    if (sameDay) return getString(R.string.hist_today) + hhmm
    // Yesterday comes from a fresh calendar stepped back one day, and both year and day-of-year
    // are compared, so 1 January still matches 31 December.
    val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
    if (cal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
        cal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)
    ) return getString(R.string.hist_yesterday) + hhmm
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(ts)
}

/**
 * Pre-decrement returns -1 on the first call, then -2, -3 and so on; the counter is a top-level
 * var shared by every caller.
 */
internal fun MainActivity.nextTempRowId(): Long = --tempRowSeq
