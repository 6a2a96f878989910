/*
 * Collects per-frame render timings from one window into a shared bounded buffer and turns them
 * into text summaries. attach starts a dedicated handler thread and registers a single listener on
 * it, so each frame callback runs off the UI thread. Each callback reads the stage durations in
 * ORDER and appends a Sample labelled with the current winTag. snapshot copies the buffer under
 * its lock and then computes percentiles, jank ratios, stage means and the slowest frames;
 * writeReport adds app and device lines and saves the result to a file.
 */
package io.github.dalvatro.nyral

import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.FrameMetrics
import android.view.Window
import java.util.Locale

/** 帧级性能采样：挂在窗口上接收 Android 自带的逐帧指标（FrameMetrics），存进定长环形缓冲；
 *  需要时导出统计摘要或写成报告文件。帧回调跑在独立后台线程。 */
object FrameStats {

    /** 一帧的全部阶段耗时（纳秒），顺序同 NAMES。 */
    class Sample(val tag: String, val v: LongArray)
    /**
     * The buffer holds at most 900 samples across all tags; recordFrame evicts the oldest ones, so
     * summaries only cover recent frames.
     */
    private const val CAP = 900
    /** 统计里展示的阶段及顺序：total 是整帧总耗时，其余为各渲染阶段。 */
    private val NAMES = arrayOf("total","input","anim","layout","draw","sync","cmd","swap")
    /**
     * ORDER[i] is the metric stored under NAMES[i]. Index 0 must stay TOTAL_DURATION because
     * snapshot treats v[0] as the whole-frame time.
     */
    private val ORDER = intArrayOf(
        FrameMetrics.TOTAL_DURATION, FrameMetrics.INPUT_HANDLING_DURATION,
        FrameMetrics.ANIMATION_DURATION, FrameMetrics.LAYOUT_MEASURE_DURATION,
        FrameMetrics.DRAW_DURATION, FrameMetrics.SYNC_DURATION,
        FrameMetrics.COMMAND_ISSUE_DURATION, FrameMetrics.SWAP_BUFFERS_DURATION)
    /**
     * The frame thread writes to buf while callers of count and snapshot read it, so every access
     * synchronizes on buf itself.
     */
    private val buf = ArrayDeque<Sample>()
    private var win: Window? = null
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var winTag = ""

    /** 挂到窗口上开始采样：已挂在同一窗口时不动，否则先 detach 旧窗口；之后的样本都记为 tag。 */
    fun attach(w: Window, tag: String) {
        // The check compares window identity only, so re-attaching the same window with a new tag
        // keeps the old tag.
        if (win === w) return
        detach()
        try {
            val t = HandlerThread("frame-stats").apply { start() }
            thread = t
            val h = Handler(t.looper)
            handler = h
            win = w
            winTag = tag
            // 帧回调交给独立后台线程处理。
            w.addOnFrameMetricsAvailableListener(listener, h)
        } catch (_: Throwable) { detach() }
    }

    /**
     * Each removal is wrapped in runCatching so that a failing step still lets the fields reset.
     * Samples already buffered are kept.
     */
    fun detach() {
        runCatching { win?.removeOnFrameMetricsAvailableListener(listener) }
        runCatching { handler?.looper?.quitSafely() }
        thread?.quitSafely()
        win = null; handler = null; thread = null; winTag = ""
    }

    fun count(tag: String? = null): Int = synchronized(buf) {
        if (tag == null) buf.size else buf.count { it.tag == tag }
    }

    /** 统计摘要：按整帧总耗时排，给出均值/P50/P90/P99/最大 + >16.7ms/33ms/100ms 帧占比（掉帧判据）+ 各阶段均值 + 最慢 5 帧明细。 */
    fun snapshot(tag: String? = null): String {
        // The data is copied under the lock so the slow formatting below never blocks recordFrame.
        val s = synchronized(buf) { if (tag == null) buf.toList() else buf.filter { it.tag == tag } }
        val sb = StringBuilder("frame stats (${tag ?: "all"}): ")
        if (s.isEmpty()) return sb.append("无样本(窗口未挂载或帧回调未触发)\n").toString()
        val totals = s.map { it.v[0] }.sorted()
        fun ms(ns: Long) = "%.2f".format(Locale.US, ns / 1e6)
        // This picks the nearest-rank value. With 10 samples, p90 gives round(9*0.9)=8, the ninth
        // smallest, and p99 gives round(8.91)=9, the maximum.
        fun pct(p: Double) = totals[Math.round((totals.size - 1) * p).toInt().coerceIn(0, totals.size - 1)]
        fun ratio(cnt: Int) = "%.1f%%".format(Locale.US, cnt * 100.0 / s.size)
        // Means divide nanoseconds as Long integers, so any fraction of a nanosecond is cut off
        // before the conversion to ms.
        sb.append("samples=").append(s.size).append("\n")
            .append("  total ms: mean=").append(ms(s.sumOf { it.v[0] } / s.size))
            .append(" p50=").append(ms(pct(0.5))).append(" p90=").append(ms(pct(0.9)))
            .append(" p99=").append(ms(pct(0.99))).append(" max=").append(ms(totals.last())).append("\n")
        // The thresholds are in nanoseconds and the buckets are cumulative: a 40 ms frame counts
        // in both >16.7ms and >33ms.
        val j16 = s.count { it.v[0] > 16_666_667L }; val j33 = s.count { it.v[0] > 33_333_333L }; val jk = s.count { it.v[0] > 100_000_000L }
        sb.append("  jank: >16.7ms=").append(j16).append('(').append(ratio(j16)).append(") ")
            .append(">33ms=").append(j33).append('(').append(ratio(j33)).append(") ")
            .append(">100ms=").append(jk).append('(').append(ratio(jk)).append(")\n")
            .append("  stage mean ms:")
        // Stage means start at index 1 because the total is reported above.
        for (i in 1 until NAMES.size) sb.append(' ').append(NAMES[i]).append('=').append(ms(s.sumOf { it.v[i] } / s.size))
        sb.append("\n  slowest 5 frames:\n")
        // If there are fewer than five samples, all of them are listed.
        s.sortedByDescending { it.v[0] }.take(5).forEach { f ->
            sb.append("    ").append(NAMES[0]).append('=').append(ms(f.v[0]))
            for (i in 1 until NAMES.size) sb.append(' ').append(NAMES[i]).append('=').append(ms(f.v[i]))
            sb.append('\n')
        }
        return sb.toString()
    }

    /** 把报告（frame_*.txt）写到 filesDir/crash/；失败时返回 null。 */
    fun writeReport(context: android.content.Context, tag: String? = null): java.io.File? = runCatching {
        // If a version lookup fails, the report still gets written with "?" and 0 in its place.
        val ver = try { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?" } catch (_: Exception) { "?" }
        val vc = try { context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt() } catch (_: Exception) { 0 }
        val t = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(java.util.Date())
        val rep = buildString {
            appendLine("type: FRAME")
            appendLine("time: $t")
            appendLine("app: $ver (vc $vc)")
            appendLine("device: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("android: ${Build.VERSION.RELEASE} / SDK ${Build.VERSION.SDK_INT}")
            appendLine("scope: ${tag ?: "all"}")
            append(snapshot(tag))
        }
        // The file name uses the current millisecond. Any I/O exception ends in runCatching, and
        // the function returns null.
        java.io.File(context.filesDir, "crash").apply { mkdirs() }
            .resolve("frame_${System.currentTimeMillis()}.txt").apply { writeText(rep) }
    }.getOrNull()

    /**
     * One shared instance lets detach remove exactly the listener that attach registered.
     */
    private val listener = FrameMetricsForwarder()

    /** 把帧回调转给 recordFrame。 */
    private class FrameMetricsForwarder : Window.OnFrameMetricsAvailableListener {
        override fun onFrameMetricsAvailable(
            w: Window, metrics: FrameMetrics, dropCount: Int
        ) = recordFrame(w, metrics, dropCount)
    }

    /** 记录一帧各阶段耗时；缓冲满时丢掉最旧的一帧。 */
    fun recordFrame(
        @Suppress("UNUSED_PARAMETER") window: Window, metrics: FrameMetrics, dropCount: Int
    ) {
        runCatching {
            // This runs on the frame-stats thread. If reading a metric fails, that frame is
            // dropped silently.
            val v = LongArray(NAMES.size) { metrics.getMetric(ORDER[it]) }
            // Evicting before appending keeps the size at or below CAP.
            synchronized(buf) { if (buf.size >= CAP) buf.removeFirst(); buf.addLast(Sample(winTag, v)) }
        }
    }
}
