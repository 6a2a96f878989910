/*
 * The SQLite helper for memory.db: chat sessions and their messages, long-term memory rows with
 * their embeddings, the pending queue, the rolling summary, the memory index and the record of
 * the message texts MemoryKeeper has queued. The helper itself only opens the file; the reads and
 * writes are extension functions in the MemoryDb* files. A
 * fresh file gets its tables from MemoryDbInitKt.createAll in onCreate, and every open runs
 * MemoryDbInitKt.openInit, which adds missing columns and indexes by probing, so onUpgrade has
 * nothing to do. Callers build many short-lived instances, so the lock lives in the companion and
 * serialises all of them.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock

/** 记忆库 (memory.db)：会话、消息、长期记忆、待处理队列、摘要与记忆索引。 */
class MemoryDb(context: Context) : SQLiteOpenHelper(context.applicationContext, "memory.db", null, 1) {

    /** Application context, so scrubStoredOnce can reach SharedPreferences from inside onOpen. */
    internal val appCtx: Context = context.applicationContext

    /**
     * One re-entrant lock shared by every instance: allCached calls all while holding it, and
     * instances made in different places must not interleave their writes.
     */
    internal val lock: ReentrantLock get() = sharedLock

    init {
        // BackupManager checkpoints memory.db-wal before it copies the file.
        setWriteAheadLoggingEnabled(true)
    }

    /** 一条长期记忆；vec 为其向量(未配置向量模型时为空数组)。 */
    data class Mem(
        val id: Long,
        val content: String,
        val ts: Long,
        val vec: FloatArray,
        val sessionTitle: String?,
        val sessionId: Long?,
        val msgNo: Int?,
    )

    /** 待入库的一块内容及其向量，来自 pending 中的一条消息。 */
    data class PendingChunk(val content: String, val vec: FloatArray, val sessionId: Long?, val msgNo: Int?)

    /** mem_index 中尚待生成锚点的记忆。 */
    data class PendingIndexRow(val memId: Long, val content: String, val ts: Long)

    /** 记忆索引页的一行；status: 0 未索引, 1 进行中, 2 待办, 3 已完成, 4 已废弃。 */
    data class IndexRow(val memId: Long, val title: String, val status: Int, val ts: Long)

    /** 聊天搜索命中；matchField 0 = 命中正文, 1 = 命中思考内容。 */
    data class SearchHit(
        val sessionId: Long,
        val title: String,
        val updatedAt: Long,
        val role: String,
        val seq: Int,
        val content: String,
        val thinking: String,
        val matchField: Int,
        val score: Int,
    )

    /** 会话列表的一行；updatedAt 为 updated_at 与 last_used 中较晚者。 */
    data class SessionInfo(val id: Long, val title: String, val updatedAt: Long, val pinned: Boolean, val kind: Int)

    /** 会话中的一条消息；seq 为 -1 表示未从库中读取序号。 */
    data class SessionMsg(
        val role: String,
        val content: String,
        val thinking: String = "",
        val tools: String = "",
        val timeline: String = "",
        val ts: Long = 0,
        val seq: Int = -1,
        val rendered: String = "",
        val renderedVersion: Int = 0,
        val date: String = "",
    )

    override fun onCreate(db: SQLiteDatabase) {
        MemoryDbInitKt.createAll(this, db)
    }

    /** Runs after onCreate on a fresh file, so the ALTERs in openInit find their tables. */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        MemoryDbInitKt.openInit(this, db)
        // MemoryKeeper's record of the message texts it has queued (MemoryDbPending.kt).
        db.execSQL("CREATE TABLE IF NOT EXISTS mem_seen(session_id INTEGER NOT NULL, msg_no INTEGER NOT NULL, hash INTEGER NOT NULL, PRIMARY KEY(session_id, msg_no))")
    }

    /** Migration is done by openInit's column probes on every open. */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        private val sharedLock = ReentrantLock()

        /** "yyyy-MM-dd HH:mm"；ts ≤ 0 时返回 ""。 */
        fun fmtTs(ts: Long): String =
            if (ts <= 0L) "" else SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(ts))
    }
}
