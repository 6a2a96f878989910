/*
 * The app's own log. Each entry goes to logcat, to an in-memory ring of the latest entries and,
 * once init has named the folder, to a file under filesDir/logs: entries tagged "mem" to the
 * auxiliary log mem.log, everything else to the main log main.log. File writes run in order on
 * one background thread through TargetRunnable; a file that passes its size limit is moved to
 * ".old" and started again. snapshot reads the ring; history reads the files back, so it also
 * shows earlier runs of the app.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/** 应用日志：内存环形缓冲 + 主日志/辅日志文件。 */
object LogStore {
    private const val MEM_TAG = "mem"
    private const val RING_MAX = 500
    private const val FILE_MAX = 512 * 1024L

    /** ts ≤ 0 表示从文件中读回的无法解析的原始行，line() 原样返回 msg。 */
    data class Entry(val ts: Long, val level: String, val tag: String, val msg: String) {
        fun line(): String = if (ts <= 0L) msg else "${fmt(ts)} $level/$tag: $msg"
    }

    private val ring = ArrayDeque<Entry>()
    private val writer = Executors.newSingleThreadExecutor { r -> Thread(r, "log-store").apply { isDaemon = true } }
    private val LINE_RE = Regex("^(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}) ([VDIWE])/([^:]*): (.*)$")

    @Volatile
    private var dir: File? = null

    private fun fmt(ts: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(ts))

    /** Only the first call takes effect; it marks the start of this run in the main log. */
    fun init(ctx: Context) {
        if (dir != null) return
        synchronized(this) {
            if (dir != null) return
            dir = File(ctx.applicationContext.filesDir, "logs").apply { mkdirs() }
        }
        writer.execute(TargetRunnable(6, Entry(System.currentTimeMillis(), "I", "main", "---- 启动 ----").line()))
    }

    fun i(tag: String, msg: String) = add("I", tag, msg)
    fun w(tag: String, msg: String) = add("W", tag, msg)
    fun e(tag: String, msg: String) = add("E", tag, msg)

    private fun add(level: String, tag: String, msg: String) {
        when (level) {
            "W" -> Log.w(tag, msg)
            "E" -> Log.e(tag, msg)
            else -> Log.i(tag, msg)
        }
        val e = Entry(System.currentTimeMillis(), level, tag, msg)
        synchronized(ring) {
            ring.addLast(e)
            while (ring.size > RING_MAX) ring.removeFirst()
        }
        if (dir != null) writer.execute(TargetRunnable(7, e))
    }

    /** 内存中的最近日志；tag 为 null 时不过滤。 */
    fun snapshot(tag: String?): List<Entry> = synchronized(ring) { ring.filter { tag == null || it.tag == tag } }

    /**
     * Entries read back from the log files (the rotated ".old" part first), oldest first; tag
     * "mem" reads only the auxiliary log, another tag only the main log, null both. Throws if a
     * file cannot be read.
     */
    fun history(tag: String?): List<Entry> {
        val d = dir ?: return snapshot(tag)
        val names = when (tag) {
            null -> listOf("main", MEM_TAG)
            MEM_TAG -> listOf(MEM_TAG)
            else -> listOf("main")
        }
        val out = ArrayList<Pair<Long, Entry>>()
        for (n in names) for (f in listOf(File(d, "$n.log.old"), File(d, "$n.log"))) {
            // A line that does not parse sorts with the entry before it.
            var prevTs = 0L
            if (f.isFile) f.forEachLine { val e = parse(it); if (e.ts > 0L) prevTs = e.ts; out.add(prevTs to e) }
        }
        // The sort is stable, so entries with equal times keep their file order.
        if (names.size > 1) out.sortBy { it.first }
        return out.map { it.second }.filter { tag == null || it.ts <= 0L || it.tag == tag }
    }

    private fun parse(line: String): Entry {
        val m = LINE_RE.find(line) ?: return Entry(0L, "I", "", line)
        val ts = try { SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).parse(m.groupValues[1])?.time ?: 0L } catch (_: Exception) { 0L }
        return Entry(ts, m.groupValues[2], m.groupValues[3], m.groupValues[4].replace("\\n", "\n"))
    }

    /** 把一行原文写入主日志(TargetRunnable 6，在写日志线程上运行)。 */
    @JvmStatic
    fun appendLine(line: String) {
        write(File(dir ?: return, "main.log"), line)
    }

    /** 把一条日志写入其文件(TargetRunnable 7，在写日志线程上运行)。 */
    @JvmStatic
    fun appendEntry(e: Entry) {
        val d = dir ?: return
        write(File(d, if (e.tag == MEM_TAG) "$MEM_TAG.log" else "main.log"), e.line().replace("\n", "\\n"))
    }

    private fun write(f: File, line: String) {
        try {
            if (f.length() > FILE_MAX) {
                val old = File(f.path + ".old")
                old.delete()
                f.renameTo(old)
            }
            f.appendText(line + "\n")
        } catch (e: Exception) {
            Log.w("LogStore", "write failed: ${e.message}")
        }
    }
}
