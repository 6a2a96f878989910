/*
 * Builds long-term memory from saved chat messages on one background thread. A pass first scans
 * session_msgs for rows added since the last pass (saving a conversation rewrites its rows, so a
 * changed message comes back with a new row id) and queues in pending every message whose text it
 * has not queued before (mem_seen keeps the last text per message, so a memory the user edited or
 * deleted stays so while its message is unchanged) and whose chunks are not stored yet. It then
 * chunks and embeds the queued messages a batch at a time and moves them into memory with
 * consumePending, replacing the chunks an earlier version of the same message left. If the
 * embedding endpoint fails, the batch stays queued for the next pass. After new memory arrives it
 * adds index rows, indexes them (title, and a status read from cue words of what the user said)
 * and rebuilds the summary: the latest things the user said. A pass runs at init and whenever
 * recall or search asks for one.
 */
package io.github.dalvatro.nyral

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** 长期记忆整理：消息入队 → 分块向量化入库 → 索引与摘要。 */
object MemoryKeeper {
    private const val PREFS = "memory_keeper"
    private const val K_SCAN = "scan_msg_id"
    private const val CHUNK_CHARS = 400
    private const val MAX_CHUNKS = 4
    private const val MIN_CHARS = 4
    private const val SUMMARY_ITEMS = 20
    internal const val USER_PREFIX = "用户: "
    internal const val AI_PREFIX = "助手: "
    /** Index statuses (4 已废弃, 3 已完成, 1 进行中, 2 待办) and their cue words, checked in this order. */
    private val STATUS_CUES = listOf(
        4 to listOf("不做了", "不用了", "取消", "放弃", "算了"),
        3 to listOf("已完成", "完成了", "做完", "搞定", "弄好了"),
        1 to listOf("正在", "进行中", "在做"),
        2 to listOf("待办", "打算", "计划", "准备", "记得", "提醒我", "明天"),
    )

    @Volatile
    private var app: Context? = null
    @Volatile
    private var shared: MemoryDb? = null
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "memory-keeper").apply { isDaemon = true } }
    private val queued = AtomicBoolean(false)

    /**
     * Safe to call from every entry point; the first call of an application starts a pass, and
     * memories cached for another application's files are dropped.
     */
    fun init(ctx: Context) {
        val c = ctx.applicationContext
        if (app === c) return
        app = c
        vectorCache = null
        MemoryEmbedder.app = c
        kick()
    }

    /** One helper for the memory code's own reads, instead of a new connection per call. */
    internal fun db(ctx: Context): MemoryDb {
        val c = ctx.applicationContext
        return shared?.takeIf { it.appCtx === c } ?: synchronized(this) {
            shared?.takeIf { it.appCtx === c } ?: MemoryDb(c).also { shared = it }
        }
    }

    /** 删除或修改记忆后重建摘要(后台执行)。 */
    fun rebuildSummary() {
        val c = app ?: return
        worker.execute {
            try { buildSummary(db(c)) } catch (e: Exception) { LogStore.w("mem", "摘要重建失败: ${e.message}") }
        }
    }

    /** Queues one pass unless one is already waiting; a pass that is running lets another follow. */
    internal fun kick() {
        val c = app ?: return
        if (!queued.compareAndSet(false, true)) return
        worker.execute {
            queued.set(false)
            try { pass(c) } catch (e: Exception) { LogStore.w("mem", "记忆整理失败: ${e.message ?: e.javaClass.simpleName}") }
        }
    }

    private fun pass(c: Context) {
        val mdb = db(c)
        scanMessages(c, mdb)
        if (processPending(mdb)) {
            if (mdb.backfillTitlesLocal() > 0) indexPending(mdb)
            buildSummary(mdb)
        }
    }

    /** Moves the scan mark over every new row, queuing the messages whose chunks are new. */
    private fun scanMessages(c: Context, db: MemoryDb) {
        val sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var mark = sp.getLong(K_SCAN, 0L)
        while (true) {
            val batch = db.sessionMsgsAfter(mark, 200)
            if (batch.isEmpty()) break
            for (m in batch) {
                mark = m.rowId
                val hash = m.content.hashCode()
                if (db.seenHash(m.sessionId, m.seq) == hash) continue
                val chunks = chunksOf(m.role, m.content)
                val own = db.memoryContentsOf(m.sessionId, m.seq)
                // Queued when a chunk is kept nowhere yet, or when this message's stored chunks
                // are no longer all part of it.
                val missing = chunks.any { it !in own && !db.memoryHasContentElsewhere(it, m.sessionId, m.seq) }
                if (missing || own.any { it !in chunks }) db.addPending(m.role, m.content, m.ts, m.sessionId, m.seq)
                db.markSeen(m.sessionId, m.seq, hash)
            }
            sp.edit().putLong(K_SCAN, mark).apply()
        }
    }

    /**
     * Returns whether memory changed. An embedding failure ends the pass with the batch still
     * queued.
     */
    private fun processPending(db: MemoryDb): Boolean {
        var stored = false
        while (true) {
            val rows = db.loadPending(16)
            if (rows.isEmpty()) break
            // Chunks already kept for another message are dropped; consumePending would skip them
            // too.
            val work = rows.map { r -> r to chunksOf(r.role, r.content).filter { !db.memoryHasContentElsewhere(it, r.sessionId, r.msgNo) } }
            val texts = work.flatMap { it.second }
            val vecs = MemoryEmbedder.embedAll(texts)
            // Vectors come back in text order; each message takes its own slice.
            var k = 0
            val embedded = work.map { (r, cs) -> Triple(r, cs, cs.map { vecs[k++] }) }
            for ((sid, group) in embedded.groupBy { it.first.sessionId }) {
                val chunks = ArrayList<MemoryDb.PendingChunk>()
                for ((r, cs, vs) in group) {
                    // The message's earlier chunks give way to the new ones.
                    if (r.sessionId != null && r.msgNo != null) db.deleteMemoryOf(r.sessionId, r.msgNo)
                    cs.zip(vs).forEach { (text, v) -> chunks.add(MemoryDb.PendingChunk(text, v, r.sessionId, r.msgNo)) }
                }
                val title = sid?.let { MemoryDbDiagKt.sessionTitleOf(db, it) }
                db.consumePending(group.map { it.first.id }, chunks, title)
                stored = true
            }
        }
        return stored
    }

    /**
     * Splits a message into at most MAX_CHUNKS pieces of up to CHUNK_CHARS, breaking at paragraph
     * ends where it can, each marked with who said it. Messages shorter than MIN_CHARS give none.
     */
    internal fun chunksOf(role: String, content: String): List<String> {
        val text = content.trim()
        if (text.length < MIN_CHARS) return emptyList()
        val prefix = if (role == "user") USER_PREFIX else AI_PREFIX
        val out = ArrayList<String>()
        val cur = StringBuilder()
        for (para in text.split(Regex("\\n\\s*\\n"))) {
            var p = para.trim()
            while (p.isNotEmpty() && out.size < MAX_CHUNKS) {
                if (cur.isNotEmpty() && cur.length + 1 + p.length > CHUNK_CHARS) { out.add(cur.toString()); cur.setLength(0) }
                val room = CHUNK_CHARS - cur.length - (if (cur.isEmpty()) 0 else 1)
                val piece = p.take(room)
                if (cur.isNotEmpty()) cur.append('\n')
                cur.append(piece)
                p = p.substring(piece.length).trim()
                if (p.isNotEmpty()) { out.add(cur.toString()); cur.setLength(0) }
            }
            if (out.size >= MAX_CHUNKS) break
        }
        if (cur.isNotEmpty()) out.add(cur.toString())
        return out.take(MAX_CHUNKS).map { prefix + it }
    }

    /**
     * Gives each index row without an anchor its title (the memory's first line) and, for what the
     * user said, the status of the first cue word found, which becomes the anchor ("" and status 0
     * when there is none: not a task).
     */
    private fun indexPending(db: MemoryDb) {
        while (true) {
            val rows = db.pendingIndexRows(50)
            if (rows.isEmpty()) break
            for (r in rows) {
                val text = r.content.removePrefix(USER_PREFIX).removePrefix(AI_PREFIX).trim()
                val cue = if (!r.content.startsWith(USER_PREFIX)) null
                else STATUS_CUES.firstNotNullOfOrNull { (status, words) -> words.firstOrNull { it in text }?.let { status to it } }
                db.upsertMemIndex(r.memId, text.lineSequence().first().take(20), cue?.first ?: 0, r.ts, cue?.second ?: "")
            }
        }
    }

    /** The newest SUMMARY_ITEMS things the user said, one short line each; no memory clears it. */
    private fun buildSummary(db: MemoryDb) {
        val items = db.allCached().filter { it.content.startsWith(USER_PREFIX) }.take(SUMMARY_ITEMS)
        val text = if (items.isEmpty()) "" else buildString {
            append("用户近期提到过:")
            for (m in items) {
                append("\n- ").append(MemoryDb.fmtTs(m.ts).take(10)).append(' ')
                append(m.content.removePrefix(USER_PREFIX).replace('\n', ' ').take(60))
            }
        }
        db.saveSummary(text)
    }
}
