/*
 * Local queue of observability events, such as the timer reconciler's anomalies. emit appends one
 * JSON line per event to the day's queue file under filesDir/obs, once per ref, so judging the
 * same slot again on a later sweep does not report it twice. flushAsync folds the queue files
 * (picked by DispatchFileFilter kind 1, isQueueFile) into a bounded events.jsonl and writes each
 * event to LogStore under "obs". Nothing leaves the device.
 */
package io.github.dalvatro.nyral

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ObsEvent {
    private const val DIR = "obs"
    private const val QUEUE_PREFIX = "queue_"
    private const val QUEUE_EXT = ".jsonl"
    private const val LOG_FILE = "events.jsonl"
    private const val REFS_FILE = "refs.txt"
    private const val MAX_LOG_BYTES = 256 * 1024
    private const val MAX_REFS = 500

    private val lock = Any()

    private fun dir(ctx: Context): File = File(ctx.filesDir, DIR)

    /** 入队一条事件; 同一 ref 只记一次。 */
    fun emit(ctx: Context, kind: String, why: String, fields: Map<String, String>, ref: String) {
        try {
            synchronized(lock) {
                val d = dir(ctx).apply { mkdirs() }
                val refsFile = File(d, REFS_FILE)
                val refs = if (refsFile.isFile) refsFile.readLines().filter { it.isNotBlank() } else emptyList()
                if (ref in refs) return
                val now = System.currentTimeMillis()
                val o = JSONObject().put("ts", now).put("kind", kind).put("why", why).put("ref", ref)
                    .put("fields", JSONObject(fields))
                val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(now))
                File(d, QUEUE_PREFIX + day + QUEUE_EXT).appendText(o.toString() + "\n")
                refsFile.writeText((refs + ref).takeLast(MAX_REFS).joinToString("\n", postfix = "\n"))
            }
        } catch (e: Exception) {
            LogStore.w("obs", "事件入队失败 $kind: ${e.message}")
        }
    }

    /** 后台把队列文件并入事件日志。 */
    fun flushAsync(ctx: Context) {
        val app = ctx.applicationContext
        Thread({
            try { flush(app) } catch (e: Exception) { LogStore.w("obs", "事件落盘失败: ${e.message}") }
        }, "obs-flush").start()
    }

    @JvmStatic
    fun isQueueFile(f: File): Boolean = f.isFile && f.name.startsWith(QUEUE_PREFIX) && f.name.endsWith(QUEUE_EXT)

    private fun flush(ctx: Context) {
        synchronized(lock) { flushLocked(ctx) }
    }

    private fun flushLocked(ctx: Context) {
        val d = dir(ctx)
        val queues = d.listFiles(DispatchFileFilter(1))?.sortedBy { it.name } ?: return
        if (queues.isEmpty()) return
        val log = File(d, LOG_FILE)
        for (q in queues) {
            val lines = q.readLines().filter { it.isNotBlank() }
            for (line in lines) {
                val o = try { JSONObject(line) } catch (_: Exception) { continue }
                LogStore.w("obs", "${o.optString("kind")} why=${o.optString("why")} ref=${o.optString("ref")} ${o.optJSONObject("fields") ?: ""}")
                log.appendText(line + "\n")
            }
            q.delete()
        }
        // 超出上限时只留后一半
        if (log.length() > MAX_LOG_BYTES) {
            val kept = log.readLines().let { it.takeLast(it.size / 2) }
            log.writeText(kept.joinToString("\n", postfix = "\n"))
        }
    }
}
