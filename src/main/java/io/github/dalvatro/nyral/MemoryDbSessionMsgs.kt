package io.github.dalvatro.nyral

import kotlin.concurrent.withLock

/**
 * Append messages to an existing session incrementally.
 * Computes seq from max existing seq + 1 — never rewrites from scratch.
 * Accepts optional date; if missing, derives it from ts via fmtDate().
 * Returns the number of inserted messages, or 0 if the session does not exist.
 */
fun MemoryDb.appendSessionMsgs(
    sessionId: Long, msgs: List<MemoryDb.SessionMsg>,
    title: String? = null, mode: Int? = null
): Int {
    if (sessionId <= 0L || msgs.isEmpty()) return 0
    lock.withLock {
        val w = writableDatabase
        w.beginTransaction()
        try {
            val now = System.currentTimeMillis()
            val up = android.content.ContentValues()
            up.put("updated_at", now)
            if (title != null) up.put("title", title)
            if (mode != null) up.put("mode", mode)
            // The update doubles as an existence check: zero affected rows means no session row
            // has this id, so nothing is inserted and the call falls through to return 0.
            val rows = w.update("sessions", up, "id = ?", arrayOf(sessionId.toString()))
            if (rows > 0) {
                // Next seq is one past the current maximum, or 0 when the session has no messages
                // (IFNULL turns the empty MAX into -1). For example, existing seqs 0..4 give 5,
                // and the appended messages take 5, 6, 7 and so on.
                val maxSeq = w.rawQuery("SELECT IFNULL(MAX(seq), -1) + 1 FROM session_msgs WHERE session_id = ?", arrayOf(sessionId.toString()))
                    .use { cur -> if (cur.moveToFirst()) cur.getInt(0) else 0 }
                var inserted = 0
                msgs.forEachIndexed { idx, raw ->
                    val m = scrubMsg(raw)
                    // Messages without a positive timestamp all share the single `now` taken for
                    // this batch, so they get identical ts and derived date values.
                    val ts = if (m.ts > 0L) m.ts else now
                    val cv = android.content.ContentValues()
                    cv.put("session_id", sessionId)
                    cv.put("role", m.role)
                    // Content and the optional text columns are capped at 200,000 characters.
                    // Blank optional values become SQL NULL rather than empty strings.
                    cv.put("content", m.content.take(200_000))
                    cv.put("ts", ts)
                    cv.put("date", m.date.ifBlank { fmtDate(ts) })
                    cv.put("thinking", m.thinking.take(200_000).takeIf { it.isNotBlank() })
                    cv.put("tools", m.tools.take(200_000).takeIf { it.isNotBlank() })
                    cv.put("timeline", m.timeline.take(200_000).takeIf { it.isNotBlank() })
                    cv.put("rendered", m.rendered.take(200_000).takeIf { it.isNotBlank() })
                    cv.put("rendered_version", m.renderedVersion)
                    cv.put("seq", maxSeq + idx)
                    // A failed insert returns -1 and is not counted, but it does not abort the
                    // batch. The remaining rows are still inserted and committed.
                    if (w.insert("session_msgs", null, cv) >= 0L) inserted++
                }
                w.setTransactionSuccessful()
                // The early return still passes through the finally block, so endTransaction
                // commits the rows marked successful just above.
                return inserted
            }
            // Reached only when no session matched. Committing here keeps nothing, because the
            // update touched zero rows.
            w.setTransactionSuccessful()
        } finally { w.endTransaction() }
    }
    return 0
}

/** Count messages in a session. */
fun MemoryDb.countSessionMessages(sessionId: Long): Int {
    lock.withLock {
        val r = readableDatabase
        // COUNT(*) always yields one row, so an unknown or empty session returns 0 from this
        // query.
        r.rawQuery("SELECT COUNT(*) FROM session_msgs WHERE session_id = ?", arrayOf(sessionId.toString())).use {
            if (it.moveToFirst()) return it.getInt(0)
        }
        return 0
    }
}

/** Rename session: update title and updated_at */
fun MemoryDb.renameSession(sessionId: Long, title: String) {
    // An unknown id matches no row, so the call silently changes nothing.
    lock.withLock { writableDatabase.execSQL("UPDATE sessions SET title = ?, updated_at = ? WHERE id = ?", arrayOf<Any>(title, System.currentTimeMillis(), sessionId)) }
}

/** Update session: rename + replace messages from fromSeq onward in a single transaction */
fun MemoryDb.updateSession(
    sessionId: Long,
    title: String,
    msgs: List<MemoryDb.SessionMsg>,
    mode: Int = 0,
    fromSeq: Int = 0
) {
    lock.withLock {
        val w = writableDatabase
        w.beginTransaction()
        try {
            // Only messages at or after fromSeq are dropped. With fromSeq = 3, seqs 0..2 stay, and
            // the new list is written as 3, 4, 5 and so on, so msgs must hold the replacement
            // tail, not the whole conversation.
            w.execSQL("DELETE FROM session_msgs WHERE session_id = ? AND seq >= ?", arrayOf(sessionId.toString(), fromSeq.toString()))
            // Unlike appendSessionMsgs, the number of rows this update changed is not checked. The
            // inserts below run whether or not the session row exists.
            w.execSQL("UPDATE sessions SET title = ?, updated_at = ?, mode = ? WHERE id = ?",
                arrayOf<Any>(title, System.currentTimeMillis(), mode, sessionId))
            msgs.forEachIndexed { idx, raw ->
                val m = scrubMsg(raw)
                val cv = android.content.ContentValues()
                cv.put("session_id", sessionId)
                cv.put("role", m.role)
                cv.put("content", m.content.take(200_000))
                cv.put("ts", if (m.ts > 0L) m.ts else System.currentTimeMillis())
                cv.put("date", m.date.ifBlank { fmtDate(if (m.ts > 0L) m.ts else System.currentTimeMillis()) })
                cv.put("thinking", m.thinking.take(200_000).takeIf { it.isNotBlank() })
                cv.put("tools", m.tools.take(200_000).takeIf { it.isNotBlank() })
                cv.put("timeline", m.timeline.take(200_000).takeIf { it.isNotBlank() })
                cv.put("rendered", m.rendered.take(200_000).takeIf { it.isNotBlank() })
                cv.put("rendered_version", m.renderedVersion)
                cv.put("seq", fromSeq + idx)
                // The insert result is ignored, so a row that fails to insert is skipped without
                // notice.
                w.insert("session_msgs", null, cv)
            }
            // The delete, title update and inserts commit together. An exception before this point
            // rolls all of them back.
            w.setTransactionSuccessful()
        } finally { w.endTransaction() }
    }
}

/**
 * Load messages for a session by ID, ordered by seq.
 * Missing optional columns are read as empty strings; seq is left as -1.
 */
fun MemoryDb.loadSessionMessages(sessionId: Long): MutableList<MemoryDb.SessionMsg> {
    lock.withLock {
        val ml = mutableListOf<MemoryDb.SessionMsg>()
        // Thinking, tools and timeline are not coalesced in SQL, so their NULLs are mapped to
        // empty strings in Kotlin. The other optional columns are defaulted in the query itself.
        readableDatabase.rawQuery(
            "SELECT role, content, thinking, tools, timeline, COALESCE(ts, 0), COALESCE(rendered, ''), COALESCE(rendered_version, 0), COALESCE(date, '') FROM session_msgs WHERE session_id = ? ORDER BY seq ASC",
            arrayOf(sessionId.toString())
        ).use { cur ->
            while (cur.moveToNext()) {
                ml += MemoryDb.SessionMsg(
                    cur.getString(0), cur.getString(1),
                    thinking = if (cur.isNull(2)) "" else cur.getString(2),
                    tools = if (cur.isNull(3)) "" else cur.getString(3),
                    timeline = if (cur.isNull(4)) "" else cur.getString(4),
                    ts = cur.getLong(5),
                    seq = -1,
                    rendered = cur.getString(6),
                    renderedVersion = cur.getInt(7),
                    date = if (cur.isNull(8)) "" else cur.getString(8)
                )
            }
        }
        // A session with no rows, or an unknown id, yields an empty list.
        return ml
    }
}

/** Load only the most recent `limit` messages of a session, returned oldest first. */
fun MemoryDb.loadSessionMessagesTail(sessionId: Long, limit: Int): List<MemoryDb.SessionMsg> {
    // A zero or negative limit returns immediately without querying.
    if (limit <= 0) return emptyList()
    lock.withLock {
        val ml = mutableListOf<MemoryDb.SessionMsg>()
        // Descending order with LIMIT selects the newest rows. With seqs 0..9 and limit 3, the
        // cursor returns 9, 8, 7, which are then reversed to 7, 8, 9.
        readableDatabase.rawQuery(
            "SELECT role, content, thinking, tools, timeline, COALESCE(ts, 0), COALESCE(rendered, ''), COALESCE(rendered_version, 0), seq, COALESCE(date, '') FROM session_msgs WHERE session_id = ? ORDER BY seq DESC LIMIT ?",
            arrayOf(sessionId.toString(), limit.toString())
        ).use { cur ->
            while (cur.moveToNext()) {
                // Unlike the full load, each message here keeps its stored seq, read from column
                // 8.
                ml += MemoryDb.SessionMsg(
                    cur.getString(0), cur.getString(1),
                    thinking = if (cur.isNull(2)) "" else cur.getString(2),
                    tools = if (cur.isNull(3)) "" else cur.getString(3),
                    timeline = if (cur.isNull(4)) "" else cur.getString(4),
                    ts = cur.getLong(5),
                    seq = cur.getInt(8),
                    rendered = cur.getString(6),
                    renderedVersion = cur.getInt(7),
                    date = if (cur.isNull(9)) "" else cur.getString(9)
                )
            }
        }
        // Query runs newest first; expose the rows in ascending seq order
        return ml.asReversed()
    }
}
