/*
 * Runs a shell script as a tracked background task and returns a text report of its output and
 * exit code, killing its whole process group on cancel or timeout. runSh writes the script, a
 * wrapper and a launcher into the scripts directory, starts the launcher (through su when root is
 * available), reads back the PID and polls until the rc file appears, the process vanishes,
 * cancellation is requested or the timeout passes. While a task runs, its Rec sits in the shared
 * running map and is mirrored to procs.json, so sweepAsync on a later start can kill survivors
 * whose environment still carries the task tag.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Nyral 脚本进程守卫：任务编号 + PID 追踪 + 取消/超时时按"进程组"终止（root 下同样适用）。
 *
 * 核心做法：
 *  1) 把用户脚本写入独立文件 <id>.sh，由 <id>.wrap 包一层把退出码写入 <id>.rc。
 *  2) 用 setsid 让脚本在新进程组中运行：
 *     - 终止时 `kill -TERM -<组>`（负号=整个进程组）→ 脚本及其派生全部终止。
 *  3) 300ms 后再 `kill -KILL -<组>` 兜底强杀。
 *  4) 任务结束经 rc 文件回传退出码。
 *  5) 运行中任务以 JSONArray 记入 procs.json，下次启动时巡检回收残留进程。
 */
object ProcGuard {

    /**
     * Live record of one task; script, out and rc hold absolute file paths, and pid is the
     * setsid-launched wrapper, whose PID also numbers its process group.
     */
    class Rec(
        var id: String,
        var pid: Int,
        var root: Boolean,
        var ts: Long,
        var script: String,
        var out: String,
        var rc: String
    )

    /**
     * Read-only snapshot returned by tasks(), leaving out the output and rc paths.
     */
    data class TaskView(
        val id: String,
        val pid: Int,
        val root: Boolean,
        val ts: Long,
        val script: String
    )

    private const val TASK_FILE = "procs.json"

    private const val DIR = "scripts"

    /**
     * Keyed by task id; written by the thread inside runSh and read from the killer thread and
     * other callers.
     */
    private val running = ConcurrentHashMap<String, Rec>()

    // 回收类操作（启动巡检 / 批量 kill）在单个守护线程上异步执行，不阻塞调用方。
    private val killer: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "nyral-prockill").apply { isDaemon = true }
    }

    /**
     * Once set, later sweepAsync calls return at once.
     */
    @Volatile private var swept = false

    /** 取消所有运行中的受管任务（异步按进程组终止）。 */
    fun killAllAsync() {
        // Snapshot taken on the caller thread, so the executor kills exactly the tasks running at
        // call time.
        val snap = running.values.toList()
        if (snap.isEmpty()) return
        killer.execute(ListRunnable(snap, 0))
    }

    @JvmStatic fun killAllSnapshot(snap: List<Rec>) { snap.forEach { killGroup(it.pid, it.root) } }

    // ---------- 启动孤儿扫描：清理上次进程被杀后遗留的脚本进程 ----------
    fun sweepAsync(context: Context) {
        if (swept) return
        swept = true
        killer.execute { sweepOrphans(context) }
    }

    /**
     * Kills each ledger entry only if it has no rc file, its /proc entry exists and its tag
     * matches, then deletes the ledger so stale entries are checked once; any read or parse error
     * ends the sweep silently.
     */
    private fun sweepOrphans(ctx: Context) {
        try {
            val f = File(ctx.filesDir, TASK_FILE)
            if (!f.exists()) return
            var swept = 0
            val arr = JSONArray(f.readText())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val pid = o.optInt("pid", -1)
                val root = o.optBoolean("root", false)
                val rc = o.optString("rc", "")
                val id = o.optString("id", "")
                if (pid <= 0) continue
                if (rc.isNotEmpty() && File(rc).exists()) continue   // 已正常完成
                if (!alive(pid, root)) continue            // 进程已不在
                if (id.isNotEmpty()) {
                    // 标签校验：进程必须带有 NYRAL_TASK_ID=<id>，否则是 PID 被复用的无关进程，跳过不杀。
                    val tag = execOut(root, "tr '\\0' '\\n' < /proc/$pid/environ 2>/dev/null | grep -cx 'NYRAL_TASK_ID=$id'").trim()
                    // grep -cx counts lines exactly equal to the tag, so only a count of 1 passes;
                    // empty output from an unreadable environ also skips the kill.
                    if (tag != "1") continue
                }
                // No TERM grace period here, unlike killGroup; the group and the PID get KILL at
                // once.
                execShell(root, "kill -KILL -$pid 2>/dev/null; kill -KILL $pid 2>/dev/null")
                swept++
            }
            f.delete()
            if (swept > 0) Log.i("Nyral", "ProcGuard 启动巡检回收残留脚本进程 ${swept} 个")
        } catch (_: Exception) { }
    }

    fun tasks(): List<TaskView> {
        return running.values.map { TaskView(it.id, it.pid, it.root, it.ts, it.script) }
    }

    /**
     * An unknown or finished id is a no-op; after the kill, the runSh poll sees /proc/<pid> gone
     * and returns.
     */
    fun killOne(id: String) { val r = running[id] ?: return; killer.execute(TargetRunnable(0, r)) }

    /** 立即同步强杀所有受管任务（不经异步执行器）。 */
    fun killAllNow() { for (r in running.values.toList()) execShell(r.root,"kill -KILL -${r.pid} 2>/dev/null; kill -KILL ${r.pid} 2>/dev/null") }

    // ---------- 核心跑脚本 ----------
    fun runSh(context: Context, script: String, timeoutMs: Long): String {
        // runShInner clamps the timeout to 1–120 s; above 120000 a note is appended, e.g. 300000
        // ms yields a report ending with the 120 s cap line.
        val res = runShInner(context, script, timeoutMs)
        return if (timeoutMs > 120_000)
            res + "\n[timeout_ms 请求 ${timeoutMs}ms, 已按 120s 上限执行]"
        else res
    }

    /**
     * Keeps both ends: 50000 chars with max 20000 give the first 10000, a marker stating 50000,
     * then the last 10000.
     */
    private fun cap(s: String, max: Int = 20000): String {
        if (s.length <= max) return s
        val half = max / 2
        return s.take(half) + "\n...[输出过长, 共${s.length}字符, 已截断]...\n" + s.takeLast(half)
    }

    /** 清理脚本目录中过旧的残留文件(保留最近 40 个)。 */
    private fun cleanupOld(dir: File) {
        try {
            // Newest first, so drop(40) removes the oldest; every file counts, and each task makes
            // up to five.
            val files = dir.listFiles()?.sortedByDescending { it.lastModified() } ?: return
            if (files.size > 40) files.drop(40).forEach { it.delete() }
        } catch (_: Exception) {}
    }

    private fun dirOf(ctx: Context): File {
        val d = File(ctx.filesDir, DIR); if (!d.exists()) d.mkdirs(); return d
    }

    private fun execOut(root: Boolean, cmd: String): String {
        return try {
            val pb = if (root) ProcessBuilder("su", "-c", cmd) else ProcessBuilder("sh", "-c", cmd)
            pb.redirectErrorStream(true)
            // Output is read to EOF before waitFor, so the 3 s limit only bounds the wait after
            // the stream closes; any error yields "".
            val p = pb.start(); val t = p.inputStream.bufferedReader().readText(); p.waitFor(3, TimeUnit.SECONDS); t
        } catch (_: Exception) { "" }
    }

    private fun execShell(root: Boolean, cmd: String) {
        try {
            val pb = if (root) ProcessBuilder("su", "-c", cmd) else ProcessBuilder("sh", "-c", cmd)
            pb.redirectErrorStream(true)
            // Output is not read; the call returns after at most 3 s whether or not the command
            // finished.
            pb.start().waitFor(3, TimeUnit.SECONDS)
        } catch (_: Exception) { }
    }

    /** Whether /proc/<pid> exists; checked through su when the task runs as root. */
    private fun alive(pid: Int, root: Boolean): Boolean =
        if (root) execOut(true, "[ -d /proc/$pid ] && echo 1").lines().any { it.trim() == "1" }
        else File("/proc/$pid").exists()

    // ---------- 进程组强杀 ----------
    fun killGroup(pid: Int, root: Boolean) {
        // A pid of -1 from a failed parse never reaches kill.
        if (pid <= 0) return
        // 先对整个进程组(-pid)及进程本身发 TERM
        execShell(root, "kill -TERM -$pid 2>/dev/null; kill -TERM $pid 2>/dev/null")
        // Blocks the calling thread, the executor or the runSh thread, for 300 ms so the script
        // can handle TERM before KILL.
        try { Thread.sleep(300) } catch (_: InterruptedException) {}
        // 300ms 后再发 KILL 兜底强杀
        execShell(root, "kill -KILL -$pid 2>/dev/null; kill -KILL $pid 2>/dev/null")
    }

    // ---------- 账本：运行中任务以 JSON 写入 procs.json ----------
    private fun persist(ctx: Context) {
        try {
            val arr = JSONArray()
            for (r in running.values)
                // Script and out paths are not stored; the sweep only needs id, pid, root and rc.
                arr.put(JSONObject().put("id", r.id).put("pid", r.pid).put("root", r.root).put("ts", r.ts).put("rc", r.rc))
            File(ctx.filesDir, TASK_FILE).writeText(arr.toString())
        } catch (_: Exception) {}
    }

    private fun runShInner(ctx: Context, script: String, timeoutMs: Long): String {
        // Checked before any file is written, so a cancelled call leaves nothing behind.
        if (LocalEngine.cancelRequested) return "[已停止] 收到停止指令, 脚本未执行"
        val root = try { ScriptEngine.isRootAvailable() } catch (_: Throwable) { false }
        // E.g. 500 becomes 1000 and 300000 becomes 120000.
        val timeout = timeoutMs.coerceIn(1000, 120000)
        val dir = dirOf(ctx)
        // 任务编号: "t" + 36 进制时间戳 + 随机十六进制
        val id = "t" + System.currentTimeMillis().toString(36) + Integer.toHexString((Math.random()*0xFFFF).toInt())
        val shFile = File(dir, "$id.sh")
        val wrapFile = File(dir, "$id.wrap")
        val bootFile = File(dir, "$id.boot")
        val outFile = File(dir, "$id.out")
        val rcFile = File(dir, "$id.rc")
        val tag = if (root) "[root]" else "[shell(非root)]"
        var rec: Rec? = null
        val tempFiles = listOf(shFile, wrapFile, bootFile, outFile, rcFile)
        try {
            shFile.writeText(script)  // 原样写入脚本
            // 包装脚本：导出任务编号，输出写入 .out，退出码写入 .rc
            wrapFile.writeText("export NYRAL_TASK_ID=$id\nsh '${shFile.absolutePath}' > '${outFile.absolutePath}' 2>&1\necho \$? > '${rcFile.absolutePath}'\n")
            // 启动器：setsid 在新会话中后台运行包装脚本，并输出其 PID
            bootFile.writeText("setsid sh '${wrapFile.absolutePath}' >/dev/null 2>&1 &\necho \$!\n")
            // Under su the wrapper and script inherit root; the launcher exits right after echo
            // $!, so the first output line is the background PID.
            val cmd = if (root) arrayOf("su","-c","sh '${bootFile.absolutePath}'")
                      else arrayOf("sh", bootFile.absolutePath)
            val pb = ProcessBuilder(*cmd)
            pb.redirectErrorStream(true)
            val p = pb.start()
            var pid = -1
            try {
                val br = p.inputStream.bufferedReader()
                // Only the first line is parsed; any other text there leaves pid at -1 and the
                // start counts as failed.
                pid = br.readLine()?.trim()?.toIntOrNull() ?: -1
            } catch (_: Exception) {}
            try { p.waitFor(3, TimeUnit.SECONDS) } catch (_: Exception) {}
            try { p.inputStream.close(); p.outputStream.close() } catch (_: Exception) {}
            p.destroy()
            // rec is still null here, so finally skips the ledger but still deletes the files.
            if (pid <= 0) { val failOut=(if(outFile.exists()) outFile.readText() else ""); val res="$tag 启动失败(未取到进程号)\n"+cap(failOut); return res }

            rec = Rec(id, pid, root, System.currentTimeMillis(), shFile.absolutePath, outFile.absolutePath, rcFile.absolutePath)
            running[id] = rec
            // Written before polling so that if the app dies, sweepOrphans can find this task.
            persist(ctx)

            val startMs = System.currentTimeMillis()
            var reason = ""  // "" 正常 / "timeout" / "cancel"
            while (true) {
                if (LocalEngine.cancelRequested) { reason = "cancel"; break }
                // The length check skips an rc file that the redirect has created but echo has not
                // yet filled.
                if (rcFile.exists() && rcFile.length() > 0) break
                if (!alive(pid, root)) {
                    // Up to 16 checks of 50 ms give the wrapper 800 ms to finish writing rc after
                    // its PID is gone.
                    for (i in 0 until 800 step 50) { if (rcFile.exists() && rcFile.length() > 0) break; Thread.sleep(50) }
                    break
                }
                // With 100 ms polling, a timeout is noticed up to about 100 ms late.
                if (System.currentTimeMillis() - startMs > timeout) { reason = "timeout"; break }
                Thread.sleep(100)
            }

            val out: String
            if (reason.isNotEmpty()) {
                // Runs synchronously, so the report returns only after TERM, the 300 ms pause and
                // KILL.
                killGroup(pid, root)
                // 中断前已写出的部分输出一并返回
                val partial = if (outFile.exists()) outFile.readText() else ""
                val head = if (reason == "cancel") "$tag 已停止(用户中断, 进程组已终止)" else "$tag 执行超时(>${timeout}ms, 进程组已终止)"
                out = if (partial.isBlank()) head else head + "\n[中断前输出]\n" + cap(partial)
            } else {
                // If rc never appeared, readText throws and the exit code shows as "?".
                val exit = try { rcFile.readText().trim() } catch (_: Exception) { "?" }
                var output = try { if (outFile.exists()) outFile.readText() else "" } catch (_: Exception) { "" }
                out = "$tag exit=$exit\n" + cap(output)
            }
            return out
        } catch (e: Exception) {
            val res = "$tag 执行失败: ${e.message}"
            return res
        } finally {
            // The ledger is rewritten only if this task was registered; the files are always
            // deleted and the directory trimmed.
            if (rec != null) { running.remove(id); persist(ctx) }
            tempFiles.forEach { try { it.delete() } catch (_: Exception) {} }
            cleanupOld(dir)
        }
    }

}
