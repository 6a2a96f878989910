/*
 * The memory pipeline's tables: the rolling summary (a single row, id 1) and the pending queue of
 * chat messages waiting to be chunked, embedded and moved into memory by MemoryKeeper. It also
 * reads new chat messages from session_msgs for the queue, and reads or removes the memory rows
 * that came from one message, so a rewritten message replaces its old chunks, and keeps in mem_seen
 * the text hash each message was last queued under. Every function holds MemoryDb's shared lock.
 */
package io.github.dalvatro.nyral

import kotlin.concurrent.withLock

/** pending 中的一条待处理消息。 */
internal data class PendingTurn(val id: Long, val role: String, val content: String, val ts: Long, val sessionId: Long?, val msgNo: Int?)

/** session_msgs 中的一条消息，带行 id(MemoryKeeper 的扫描进度)。 */
internal data class StoredMsg(val rowId: Long, val sessionId: Long, val seq: Int, val role: String, val content: String, val ts: Long)

/** 滚动摘要；没有或为空时返回 null。 */
fun loadSummary(db: MemoryDb): String? = db.lock.withLock {
    db.readableDatabase.rawQuery("SELECT content FROM summary WHERE id = 1", null).use { c ->
        if (c.moveToFirst()) c.getString(0)?.takeIf { it.isNotBlank() } else null
    }
}

/** 待处理队列长度。 */
fun pendingCount(db: MemoryDb): Int = db.lock.withLock {
    db.readableDatabase.rawQuery("SELECT COUNT(*) FROM pending", null).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
}

/** Replaces the summary row; a blank text removes it, so loadSummary returns null again. */
internal fun MemoryDb.saveSummary(content: String) {
    lock.withLock {
        if (content.isBlank()) writableDatabase.execSQL("DELETE FROM summary WHERE id = 1")
        else writableDatabase.execSQL("INSERT OR REPLACE INTO summary(id, content, ts) VALUES(1, ?, ?)", arrayOf<Any>(content, System.currentTimeMillis()))
    }
}

internal fun MemoryDb.addPending(role: String, content: String, ts: Long, sessionId: Long?, msgNo: Int?) {
    lock.withLock {
        writableDatabase.execSQL("INSERT INTO pending(role, content, ts, session_id, msg_no) VALUES(?, ?, ?, ?, ?)",
            arrayOf<Any?>(role, content, ts, sessionId, msgNo))
    }
}

/** 最早入队的 limit 条。 */
internal fun MemoryDb.loadPending(limit: Int): List<PendingTurn> = lock.withLock {
    val out = ArrayList<PendingTurn>()
    readableDatabase.rawQuery("SELECT id, role, content, ts, session_id, msg_no FROM pending ORDER BY id ASC LIMIT ?",
        arrayOf(limit.toString())).use { c ->
        while (c.moveToNext()) out.add(PendingTurn(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3),
            if (c.isNull(4)) null else c.getLong(4), if (c.isNull(5)) null else c.getInt(5)))
    }
    out
}

/** session_msgs 中行 id 大于 afterId 的用户/助手消息，按行 id 升序。 */
internal fun MemoryDb.sessionMsgsAfter(afterId: Long, limit: Int): List<StoredMsg> = lock.withLock {
    val out = ArrayList<StoredMsg>()
    readableDatabase.rawQuery(
        "SELECT id, session_id, seq, role, content, COALESCE(ts, 0) FROM session_msgs WHERE id > ? AND role IN ('user', 'assistant') ORDER BY id ASC LIMIT ?",
        arrayOf(afterId.toString(), limit.toString())).use { c ->
        while (c.moveToNext()) out.add(StoredMsg(c.getLong(0), c.getLong(1), c.getInt(2), c.getString(3), c.getString(4) ?: "", c.getLong(5)))
    }
    out
}

/** 来自同一条消息 (session, msg_no) 的记忆内容，按 id 升序。 */
internal fun MemoryDb.memoryContentsOf(sessionId: Long, msgNo: Int): List<String> = lock.withLock {
    val out = ArrayList<String>()
    readableDatabase.rawQuery("SELECT content FROM memory WHERE src_session_id = ? AND src_msg_no = ? ORDER BY id ASC",
        arrayOf(sessionId.toString(), msgNo.toString())).use { c -> while (c.moveToNext()) out.add(c.getString(0)) }
    out
}

/** The text hash MemoryKeeper last queued this message under; null when it has not seen it. */
internal fun MemoryDb.seenHash(sessionId: Long, msgNo: Int): Int? = lock.withLock {
    readableDatabase.rawQuery("SELECT hash FROM mem_seen WHERE session_id = ? AND msg_no = ?",
        arrayOf(sessionId.toString(), msgNo.toString())).use { c -> if (c.moveToFirst()) c.getInt(0) else null }
}

internal fun MemoryDb.markSeen(sessionId: Long, msgNo: Int, hash: Int) {
    lock.withLock {
        writableDatabase.execSQL("INSERT OR REPLACE INTO mem_seen(session_id, msg_no, hash) VALUES(?, ?, ?)", arrayOf<Any>(sessionId, msgNo, hash))
    }
}

internal fun MemoryDb.deleteMemoryOf(sessionId: Long, msgNo: Int) {
    lock.withLock {
        writableDatabase.execSQL("DELETE FROM memory WHERE src_session_id = ? AND src_msg_no = ?", arrayOf(sessionId.toString(), msgNo.toString()))
        invalidateVectorCache()
    }
}

/**
 * Whether memory already holds this text from another message than (sessionId, msgNo); with no
 * source given, from any message.
 */
internal fun MemoryDb.memoryHasContentElsewhere(content: String, sessionId: Long?, msgNo: Int?): Boolean = lock.withLock {
    if (sessionId == null || msgNo == null) {
        readableDatabase.rawQuery("SELECT 1 FROM memory WHERE content = ? LIMIT 1", arrayOf(content)).use { it.moveToFirst() }
    } else {
        readableDatabase.rawQuery(
            "SELECT 1 FROM memory WHERE content = ? AND (src_session_id IS NULL OR src_msg_no IS NULL OR src_session_id <> ? OR src_msg_no <> ?) LIMIT 1",
            arrayOf(content, sessionId.toString(), msgNo.toString())).use { it.moveToFirst() }
    }
}
