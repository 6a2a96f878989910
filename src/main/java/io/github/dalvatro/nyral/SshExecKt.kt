/*
 * Runs a shell command on a remote host over JSch SSH and turns the result into one text report.
 * sshRunQuery picks a config from a "name: command" prefix, then runOn calls execOnce and retries
 * once only when the failure came before the channel started. execOnce wraps the command with a
 * unique mark and a pid file so that a user cancel, seen through LocalEngine.cancelRequested, can
 * hand the mark to remoteKill for cleanup on the host. Large plain outputs are written under
 * filesDir/exec_cache and pruned there. The text is then cleaned by cleanTerm and narrowed by
 * grepLines, sliceLines or clip, and a cause string is mapped by diagHint to a hint.
 */
@file:JvmName("SshExecKt")
package io.github.dalvatro.nyral

import android.content.Context
import android.util.Log
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.Session
import io.github.dalvatro.nyral.SshConfigStore.SshConfig
import io.github.dalvatro.nyral.SshConnKt.connect
import io.github.dalvatro.nyral.SshConnKt.unknownHostPrompt
import java.io.File
import java.util.Locale

/**
 * Number of leading pieces clip keeps; together with CLIP_TAIL it makes 40, the same as
 * DEFAULT_RANGE_LINES, which clip uses to count omitted lines.
 */
private const val CLIP_HEAD = 25

/**
 * clip returns text of this many characters or fewer unchanged.
 */
private const val CLIP_MAX_CHARS = 20000

private const val CLIP_TAIL = 15

private const val DEFAULT_GREP_CTX = 3

private const val DEFAULT_RANGE_LINES = 40

/**
 * Divides durMs to give the seconds shown in the header.
 */
private const val DUR_MS_PER_SEC = 1000.0

const val EXEC_CACHE_DIR = "exec_cache"

/**
 * pruneExecCache keeps at most this many newest files and also deletes any older than
 * EXEC_CACHE_TTL_MS (86400000 ms = 24 h).
 */
private const val EXEC_CACHE_MAX_FILES = 20

/**
 * Compared with outBytes, which is the stdout StringBuilder length, so it counts characters rather
 * than bytes.
 */
private const val EXEC_CACHE_MIN_BYTES = 40000

const val EXEC_CACHE_SCHEME = "nyral-exec://"

private const val EXEC_CACHE_TTL_MS = 86400000L

private const val GREP_MAX_HITS = 40

private const val MAX_GREP_CTX = 10

/**
 * A run with exit 0, no stderr, no grep or lines, no timeout and at most this much stdout gets a
 * header with the endpoint only.
 */
private const val QUIET_MAX_BYTES = 600

/**
 * Checked first against the lowercased message, so a message that mentions "password" is classed
 * as auth even if it also names a host problem.
 */
private val SSH_AUTH_HINTS: List<String> =
    listOf("auth fail", "userauth", "auth cancel", "privatekey", "password")

/**
 * "unknownhost" would also match "unknownhostkey", but classifySshFailure tests for the host key
 * before this list, so those messages become "hostkey".
 */
private val SSH_HOST_HINTS: List<String> =
    listOf("unknownhost", "unknown host", "connection refused", "no route", "timed out", "connect failed")

private val ANSI_OSC = Regex("")

private val ANSI_CSI = Regex("")

private val ANSI_ESC = Regex("")

/**
 * Returns only the file name, not the path, and returns null on any exception, so sshRunQuery then
 * shows the output with no cache reference. The name is the base-36 millisecond time plus nanoTime
 * mod 997.
 */
fun cacheExecOutput(context: Context, text: String): String? {
    return try {
        val dir = File(context.filesDir, EXEC_CACHE_DIR).apply { mkdirs() }
        val name = "${System.currentTimeMillis().toString(36)}_${
            (System.nanoTime() % 997).toString(36)
        }.log"
        File(dir, name).writeText(text)
        // 只清本目录(上限+时长),绝不碰别的文件
        pruneExecCache(dir)
        name
    } catch (e: Exception) {
        Log.w("SshTools", "cache exec output failed: ${e.message}")
        null
    }
}

/**
 * The order of the branches decides the cause: auth, then hostkey, then host, and anything else
 * becomes "connect", which diagHint treats as safe to retry.
 */
private fun classifySshFailure(e: Throwable): String {
    val m = (e.message ?: "").lowercase()
    return when {
        SSH_AUTH_HINTS.any(m::contains) -> "auth"
        "unknownhostkey" in m -> "hostkey"
        SSH_HOST_HINTS.any(m::contains) -> "host"
        else -> "connect"
    }
}

/**
 * Strips escape sequences, turns CRLF into LF, keeps only the text after the last '\r' of each
 * piece (e.g. "50%\r100%" becomes "100%"), trims trailing spaces and keeps only the first piece of
 * a blank run. Empty input comes back as is.
 */
fun cleanTerm(raw: String): String {
    if (raw.isEmpty()) return raw
    var s = raw.replace(ANSI_OSC, "")
        .replace(ANSI_CSI, "")
        .replace(ANSI_ESC, "")
        .replace("", "")
        .replace("", "")
        .replace("\r\n", "\n")
    val sb = StringBuilder(s.length)
    var blanks = 0
    for (rawLine in s.split(*charArrayOf())) {
        var line = rawLine
        val cr = line.lastIndexOf('\r')
        if (cr >= 0) line = line.substring(cr + 1)
        line = line.trimEnd()
        if (line.isEmpty()) {
            // blanks counts consecutive empty pieces; the second and later ones are skipped, and
            // any non-empty piece resets the count.
            if (++blanks > 1) continue
        } else blanks = 0
        sb.append(line).append('\n')
    }
    s = sb.toString()
    return s.trimEnd()
}

/**
 * Above CLIP_MAX_CHARS, keeps the first 25 and last 15 pieces with a notice between them. With
 * 1000 pieces, omitted = 1000 - 40 = 960. The notice points to the cache reference when cacheName
 * is given; otherwise it suggests lines/grep, which rerun the command.
 */
fun clip(text: String, cacheName: String? = null): String {
    if (text.length <= CLIP_MAX_CHARS) return text
    val lines = text.split(*charArrayOf())
    val omitted = (lines.size - DEFAULT_RANGE_LINES).coerceAtLeast(0)
    val head = lines.take(CLIP_HEAD).joinToString("\n")
    val tail = lines.takeLast(CLIP_TAIL).joinToString("\n")
    val how = if (cacheName != null)
        "完整输出已缓存($cacheName), 用 file read 的 offset/lines/grep 取片, 不要重跑命令"
    else
        "可用 lines=\"a-b\" 或 grep=\"关键字\" 精确取片(会重跑命令)；输出稳定的话建议先重定向到文件, 再用 file_read 按行读取"
    return head +
        "${lines.size}${text.length} 字符，中间省略 $omitted$how] ...\n" +
        tail
}

/**
 * Maps the cause strings produced by sshExecCause, classifySshFailure and runOn to hints. An empty
 * or unknown cause gives "", so sshRunQuery prints no [diag] line.
 */
private fun diagHint(cause: String): String = when (cause) {
    "interrupted" -> "链路中断且命令可能已在远端执行: 已跳过自动重试, 重试前先确认远端状态"
    "timeout" -> "总超时被截断: 输出可能不完整, 建议后台运行并重定向到文件, 再用 file_read 取片"
    "auth" -> "认证失败: 检查密码/私钥; 该主机若禁用密码登录, 只能改用私钥"
    "host" -> "连不上目标: 检查主机地址/端口/跳板机与网络可达性"
    "connect" -> "连接阶段失败(未下发命令): 可安全重试一次"
    "hostkey" -> "主机指纹未信任: 先在应用内信任该主机再执行"
    "remote_rc" -> "远端命令返回非 0: 属命令本身失败, 看上面的 stderr 段与退出码"
    else -> ""
}

private fun execOnce(context: Context, config: SshConfig, command: String): ExecResult {
    Log.i(
        "SshTools",
        "execOnce: conn=${config.name} target=${config.user}@${config.host}:${config.port} " +
            "proxy=${if (config.hasProxy) "${config.proxyHost}:${config.proxyPort}" else "none"} " +
            "cmdLen=${command.length}"
    )
    // 每次执行生成唯一 mark(写入环境变量与 pid 文件),以便取消后在远端清理
    val mark = "NYRAL_TASK_${System.currentTimeMillis().toString(36)}_${
        (System.nanoTime() % 997).toString(36)
    }"
    // Each single quote becomes '\'' so the command survives inside sh -c '...'; for example, echo
    // 'x' becomes echo '\''x'\''.
    val escaped = command.replace("'", "'\\''")
    // The inner shell exports the mark and writes its own pid to the pid file. The outer shell
    // saves rc, removes the pid file and exits with rc, so the channel's exit status is the
    // command's own.
    val wrapped = "sh -c 'export NYRAL_TASK_ID=$mark; echo \$\$ > /tmp/.nyral_$mark.pid; " +
        "$escaped'; rc=\$?; rm -f /tmp/.nyral_$mark.pid; exit \$rc"
    // Becomes true only once channel.connect returns; the catch block uses it to choose between a
    // retryable NotStartedException and a plain rethrow.
    var started = false
    var session: Session? = null
    var channel: ChannelExec? = null
    try {
        session = connect(context, config)
        channel = session.openChannel("exec") as ChannelExec
        channel.setCommand(wrapped)
        channel.setInputStream(null)
        val ins = channel.inputStream
        val errs = channel.errStream
        Log.i("SshTools", "connecting channel...")
        // 通道连接超时 15s：网络不通/SYN 被丢弃时不至于永久挂起
        channel.connect(15000)
        started = true
        Log.i("SshTools", "channel connected, waiting output")
        // One buffer serves both streams; each read chunk is decoded and appended on its own.
        val out = ByteArray(1024)
        val outSb = StringBuilder()  // stdout 只进这里 → 管道/重定向内容完好
        val errSb = StringBuilder()  // stderr 单独收集, 附在 stdout 之后
        val startTime = System.currentTimeMillis()
        var lastData = System.currentTimeMillis()
        var timedOut = false
        // Each pass reads at most one chunk, stdout before stderr, and continues at once while
        // data flows. It sleeps only when idle and leaves the loop when the channel is closed and
        // both streams are empty.
        while (true) {
            if (LocalEngine.cancelRequested) {
                // 先截断通道,再按标记清理远端整棵进程树(exit 显示 -1,cause 空)
                Log.i("SshTools", "execOnce cancelled by user, mark=$mark")
                try {
                    channel.disconnect()
                } catch (_: Exception) {
                }
                try {
                    session.disconnect()
                } catch (_: Exception) {
                }
                remoteKill(context, config, mark)
                return ExecResult(
                    "[已停止] 用户中断执行(远端已按标记清理)",
                    -1,
                    System.currentTimeMillis() - startTime,
                    outSb.length,
                    errSb.length,
                )
            }
            // 硬超时 5 分钟: 输出不停时也要截断
            if (System.currentTimeMillis() - startTime > 300_000L) { timedOut = true; break }
            // 处理 stdout
            if (ins.available() > 0) {
                val n = ins.read(out, 0, 1024)
                if (n >= 0) { outSb.append(String(out, 0, n, Charsets.UTF_8)); lastData = System.currentTimeMillis(); continue }
            }
            // 处理 stderr — 必须读取,避免缓冲区满导致远端 SSH 会话阻塞
            else if (errs.available() > 0) {
                val n = errs.read(out, 0, 1024)
                if (n >= 0) { errSb.append(String(out, 0, n, Charsets.UTF_8)); lastData = System.currentTimeMillis(); continue }
            } else if (!channel.isClosed) {
                if (System.currentTimeMillis() - lastData > 8_000L) {
                    // 超过 8s 无新数据且尚无退出码:可能是长时间运行命令,重置计时继续等待
                    if (!channel.isClosed && channel.exitStatus < 0) {
                        lastData = System.currentTimeMillis()
                        continue
                    }
                } else if (System.currentTimeMillis() - startTime <= 300_000L) {  // 硬超时 5 分钟
                    Thread.sleep(100)
                    continue
                }
                timedOut = true
                break        // 硬超时:截断并返回已收集输出
            } else if (ins.available() != 0 || errs.available() != 0) {
                // 通道已关闭但仍有未读数据,稍候再读
                Thread.sleep(50)
                continue
            }
            break
        }
        // 通道关闭后尝试排空剩余数据（退出码到达但 stdout/stderr 尚未读完）
        try {
            while (ins.available() > 0) {
                val n = ins.read(out, 0, 1024)
                if (n < 0) break
                outSb.append(String(out, 0, n, Charsets.UTF_8))
            }
            while (errs.available() > 0) {
                val n = errs.read(out, 0, 1024)
                if (n < 0) break
                errSb.append(String(out, 0, n, Charsets.UTF_8))
            }
        } catch (_: Exception) {
            // 流已关闭，忽略
        }
        Log.i(
            "SshTools",
            "channel done timedOut=$timedOut exit=${channel.exitStatus} outBytes=${outSb.length} errBytes=${errSb.length}",
        )
        try {
            channel.disconnect()
        } catch (_: Exception) {
        }
        try {
            session.disconnect()
        } catch (_: Exception) {
        }
        val outStr = outSb.toString()
        val errStr = errSb.toString()
        val outBytes = outSb.length
        val errBytes = errSb.length
        // Puts stdout first; the "[stderr]" marker is added only when both stdout and stderr are
        // non-blank, and the joined text goes through cleanTerm.
        val text = cleanTerm(
            outStr + (if (errStr.isNotBlank()) (
                if (outStr.isNotBlank()) "\n[stderr]\n" else ""
            ) + errStr else ""),
        )
        // Output that is blank after cleaning is replaced by a placeholder with the exit code. The
        // cause comes from sshExecCause, so a timeout wins over a non-zero exit.
        return ExecResult(
            text.ifBlank { "(无输出, 退出码 ${channel.exitStatus})" },
            channel.exitStatus,
            System.currentTimeMillis() - startTime,
            outBytes,
            errBytes,
            timedOut,
            sshExecCause(channel.exitStatus, timedOut),
        )
    } catch (e: Exception) {
        Log.e("SshTools", "execOnce FAILED started=$started", e)
        try { channel?.disconnect() } catch (_: Exception) {}
        try { session?.disconnect() } catch (_: Exception) {}
        if (!started) throw NotStartedException(e)  // 连接/握手阶段失败,命令未下发,runOn() 会重试一次
        throw e  // 命令已下发且连接中断,不重试(可能重复执行),直接报错
    }
}

/**
 * Returns (text, hit count), with -1 for an invalid regex and 0 for no match. Only the first 40
 * hits get windows of ±ctx lines, and an overlapping or adjacent window is merged into the
 * previous one: with ctx 3, hits at 10 and 15 give 7..13 and 12..18, merged into 7..18. Lines are
 * printed 1-based, and the count is the total number of hits.
 */
fun grepLines(text: String, pattern: String, ctx: Int): Pair<String, Int> {
    val re = try {
        Regex(pattern, RegexOption.IGNORE_CASE)
    } catch (e: Exception) {
        return Pair("", -1)
    }
    val lines = text.split('\n')
    val hits = ArrayList<Int>()
    for (i in lines.indices)
        if (re.containsMatchIn(lines[i])) hits.add(i)
    if (hits.isEmpty()) return Pair("", 0)
    val shown = if (hits.size > GREP_MAX_HITS) hits.take(GREP_MAX_HITS) else hits
    val windows = ArrayList<IntRange>()
    for (h in shown) {
        val s = (h - ctx).coerceAtLeast(0)
        val e = (h + ctx).coerceAtMost(lines.size - 1)
        if (windows.isNotEmpty() && s <= windows.last().last + 1)
            windows[windows.size - 1] = windows.last().first..maxOf(windows.last().last, e)
        else windows.add(s..e)
    }
    val body = buildString {
        for (w in windows)
            for (i in w) append(i + 1).append(": ").append(lines[i]).append('\n')
    }
    val more = if (hits.size > GREP_MAX_HITS) "${hits.size}" else ""
    return Pair(body.trimEnd() + more, hits.size)
}

/**
 * Uses the part before the first ':' (or the whole command if there is none), lowercased and with
 * spaces removed, and strips the first matching entry of prefixes. Matching then tries, in config
 * order, an exact name, then a config name starting with the input, then the input starting with a
 * config name. "prod ls" normalizes to "prodls", which matches a config "prod" by the third rule.
 */
fun pickConfig(configs: List<SshConfig>, command: String): SshConfig? {
    val head = command.substringBefore(":").trim().lowercase().replace(" ", "")
    var name = head
    val prefixes = listOf("", "", "", "", "", "", "", "", "")
    for (p in prefixes) {
        if (name.startsWith(p)) { name = name.removePrefix(p); break }
    }
    if (name.isEmpty()) return null
    val pairs = configs.map { it to it.name.lowercase().replace(" ", "") }
    // 完全相同优先；否则前缀双向：配置名以输入开头（输入短）或输入以配置名开头（输入长）
    pairs.firstOrNull { it.second == name }?.let { return it.first }
    pairs.firstOrNull { it.second.startsWith(name) }?.let { return it.first }
    pairs.firstOrNull { name.startsWith(it.second) }?.let { return it.first }
    return null
}

/**
 * Sorts newest first, so the file just written by cacheExecOutput is index 0; deletes every file
 * from index 20 on and any file past the TTL.
 */
private fun pruneExecCache(dir: File) {
    val now = System.currentTimeMillis()
    dir.listFiles()
        ?.sortedByDescending { it.lastModified() }
        ?.forEachIndexed { i, f ->
            if (i >= EXEC_CACHE_MAX_FILES || now - f.lastModified() > EXEC_CACHE_TTL_MS)
                f.delete()
        }
}

/**
 * 按命令标记在远端清理任务:先终止持有该标记的进程(via /proc environ),
 * 再清理 pid 文件记录的进程树,最后按命令文本兜底。在独立的守护线程上执行。
 */
private fun remoteKill(context: Context, config: SshConfig, markId: String) {
    // Starts ActionRunnable with these arguments on a daemon thread and returns at once, so
    // execOnce can report the cancel without waiting and the thread does not keep the process
    // alive.
    Thread(ActionRunnable(context, config, markId, 14)).apply { isDaemon = true }.start()
}

/** remoteKill 的线程体:连上远端按标记清理任务。 */
fun killRemoteTask(context: Context, config: SshConfig, markId: String) {
        var session: Session? = null
        var channel: ChannelExec? = null
        try {
            // Opens a new session, because execOnce has already disconnected the session that ran
            // the command.
            session = connect(context, config)
            channel = session.openChannel("exec") as ChannelExec
            channel.setCommand(
                "/tmp/.nyral_$markId.pid; " +
                    "P=\$(cat \$K 2>/dev/null); " +
                    // 策略1:直接扫 environ 杀带标记的进程
                    "for i in 1 2; do for e in /proc/[0-9]*/environ; do " +
                    "if grep -qa 'NYRAL_TASK_ID=$markId' \$e 2>/dev/null; then " +
                    "p=\${e#/proc/}; p=\${p%/environ}; " +
                    "kill -9 \$p 2>/dev/null; fi; done; done; " +
                    // 策略2:按 pid 文件记录的 spawn PID 杀其子进程与自身
                    "if [ -n \"\$P\" ]; then " +
                    "for c in \$(pgrep -P \$P 2>/dev/null); do kill -9 \$c 2>/dev/null; done; " +
                    "kill -9 \$P 2>/dev/null; rm -f \$K; fi; " +
                    "for p in \$(pgrep -f '" +
                    // 策略3:按命令行文本兜底;括号打散表达式避免 pgrep 匹配到自身,
                    //    并跳过当前 shell 与父进程——命令本身也含该串
                    "[${markId.substring(0, 1)}]${markId.substring(1)}" +
                    "' 2>/dev/null); do " +
                    "if [ \"\$p\" = \"\$\$\" ] || [ \"\$p\" = \"\$PPID\" ]; then continue; fi; " +
                    "kill -9 \$p 2>/dev/null; done; " +
                    "echo REMOTE_KILL_DONE",
            )
            channel.setInputStream(null)
            val ins = channel.inputStream
            channel.connect(8000)
            val buf = ByteArray(512)
            val sb = StringBuilder()
            // Reads the script's output for at most 8 s, stopping at end of stream or once the
            // channel is closed and nothing is available; the output is only logged.
            val deadline = System.currentTimeMillis() + 8_000
            while (System.currentTimeMillis() < deadline) {
                if (ins.available() > 0) {
                    val n = ins.read(buf, 0, 512)
                    if (n < 0) break
                    sb.append(String(buf, 0, n, Charsets.UTF_8))
                } else if (!channel.isClosed) {
                    Thread.sleep(50)
                } else break
            }
            Log.i("SshTools", "remoteKill done: ${sb.toString().trim()}")
        } catch (e: Exception) {
            Log.w("SshTools", "remoteKill failed: ${e.message}")
        } finally {
            try { channel?.disconnect() } catch (_: Exception) {}
            try { session?.disconnect() } catch (_: Exception) {}
        }
}

/**
 * A host-key failure returns the unknownHostPrompt text with cause "hostkey" and no retry. A
 * failure before the channel started is retried once, and a second failure is classified by
 * classifySshFailure. A failure after the start is reported as "interrupted" without a retry,
 * because the command may already be running.
 */
fun runOn(context: Context, cfg: SshConfig, command: String): ExecResult {
    Log.i(
        "SshTools",
        "runOn: conn=${cfg.name} target=${cfg.user}@${cfg.host}:${cfg.port} " +
            "proxy=${if (cfg.hasProxy) "${cfg.proxyHost}:${cfg.proxyPort}" else "none"} " +
            "cmdLen=${command.length}",
    )
    try {
        return execOnce(context, cfg, command)
    } catch (e: Exception) {
        val notStarted = e is NotStartedException
        // NotStartedException wraps the real exception, so the host-key test looks at its cause.
        val inner = when (e) {
            is NotStartedException -> e.cause ?: e
            else -> e
        }
        val msg = inner.message ?: ""
        val hostKey = inner is JSchException && msg.contains("UnknownHostKey")
        if (hostKey) {
            return ExecResult(
                unknownHostPrompt(cfg, inner as Exception),
                -1,
                0,
                0,
                0,
                false,
                "hostkey",
            )
        }
        if (notStarted) {
            Log.w("SshTools", "runOn attempt1 FAILED before start, auto-reconnect once: $msg")
            return try {
                execOnce(context, cfg, command)
            } catch (e2: Exception) {
                Log.e("SshTools", "runOn FAILED after retry", e2)
                ExecResult("${e2.message}", -1, 0, 0, 0, false, classifySshFailure(e2))
            }
        }
        Log.e("SshTools", "runOn FAILED(命令可能已开始执行, 不自动重试)", e)
        return ExecResult(
            "${e.message}\n(连接中断且命令可能已在远端开始执行, 已跳过自动重试以防重复执行; 如需重试请再次调用)",
            -1,
            0,
            0,
            0,
            false,
            "interrupted",
        )
    }
}

/**
 * Caches only a result over EXEC_CACHE_MIN_BYTES with no grep or lines requested and exit >= 0;
 * cancelled and failed runs carry -1.
 */
private fun shouldCacheExec(result: ExecResult, grep: String?, lines: String?): Boolean =
    result.outBytes > EXEC_CACHE_MIN_BYTES &&
        grep.isNullOrBlank() && lines.isNullOrBlank() &&
        result.exit >= 0

/**
 * Group 1 is the start and group 2 the optional end; with no end, 40 lines are shown, e.g. "100"
 * gives 100..139. Returns "" when the start is below 1, the end is before the start, or the start
 * is beyond the text; the end is capped at the line count.
 */
fun sliceLines(text: String, spec: String): String {
    val m = Regex("").find(spec) ?: return ""
    val a = m.groupValues[1].toIntOrNull() ?: return ""
    val b0 = m.groupValues[2].toIntOrNull() ?: (a + DEFAULT_RANGE_LINES - 1)
    if (a < 1 || b0 < a) return ""
    val lines = text.split(*charArrayOf())
    if (a > lines.size) return ""
    val b = b0.coerceAtMost(lines.size)
    return (a..b).joinToString("\n") { "$it: ${lines[it - 1]}" }
}

/**
 * A non-zero exit counts as a remote failure only when it is positive; 0 and -1 give "".
 */
private fun sshExecCause(exit: Int, timedOut: Boolean): String = when {
    timedOut -> "timeout"
    exit > 0 -> "remote_rc"
    else -> ""
}

/**
 * Runs with no grep or lines and the default grep context of 3.
 */
fun sshRun(context: Context, command: String): String =
    sshRunQuery(context, command, null, DEFAULT_GREP_CTX, null)

/**
 * 按「连接名: 命令」挑选连接并执行,可按 grep 关键字或 lines 区间取片。
 */
fun sshRunQuery(context: Context, command: String, grep: String?, ctx: Int, lines: String?): String {
    val configs = SshConfigStore.load(context)
    if (configs.isEmpty()) return "未配置 SSH 连接，请先在「SSH 配置」中添加"
    val cfg = pickConfig(configs, command)
        ?: return "未找到匹配的连接。可用连接：${configs.joinToString("") { it.name }}。请用格式「连接名: 命令」（如 \"${configs.first().name}"
    // The command text is what follows the first ':', or what follows the first space when there
    // is no ':'; otherwise it is empty and runs as "echo no-command". "prod: ls -l" runs "ls -l".
    val content = if (command.contains(":")) command.substringAfter(":", command).trim()
    else if (command.contains(" ")) command.substringAfter(" ", command).trim() else ""
    val result = runOn(context, cfg, content.ifEmpty { "echo no-command" })
    // The cache decision comes before formatting, so the same name appears in the header, in the
    // clip notice and in the [cache] line.
    val cacheName = if (shouldCacheExec(result, grep, lines))
        cacheExecOutput(context, result.text) else null
    val ep = cfg.let {
        "${it.name}: ${it.user}@${it.host}:${it.port}${
            if (it.hasProxy) "${it.proxyHost}:${it.proxyPort}" else ""
        }"
    }
    // Line count is the newline count plus one, and 0 for empty text.
    val lineCount = if (result.text.isEmpty()) 0 else result.text.count { it == '\n' } + 1
    val header = buildString {
        append("[")
        append(ep)
        append("]")
        // Detailed stats are added only when something is notable: a non-zero exit, stdout over
        // 600, any stderr, a grep or lines request, or a timeout.
        if (result.exit != 0 || result.outBytes > QUIET_MAX_BYTES ||
            result.errBytes != 0 || !grep.isNullOrBlank() ||
            !lines.isNullOrBlank() || result.timedOut
        ) {
            append(" [exec] exit=").append(result.exit)
            append("").append(String.format(Locale.US, "", result.durMs / DUR_MS_PER_SEC))
            append("s out=").append(lineCount).append("").append(result.outBytes).append("B")
            append(" err=").append(result.errBytes).append('B')
            if (result.timedOut) append("")
            if (result.cause.isNotEmpty()) append(" cause=").append(result.cause)
            if (cacheName != null) append(" 缓存=").append(EXEC_CACHE_SCHEME).append(cacheName)
        }
    }
    val body = when {
        !grep.isNullOrBlank() -> {
            // The requested context is clamped to 0..10 before grepping.
            val c = ctx.coerceIn(0, MAX_GREP_CTX)
            val r = grepLines(result.text, grep, c)
            val s = r.first
            val n = r.second
            when {
                n < 0 -> "$grep（请改用字面关键字）"
                n == 0 -> "[grep] 在 " + lineCount + " 行中未匹配到 \"$grep\"（不区分大小写）"
                else -> "[grep] 命中 " + n + " 处（不区分大小写，上下文 " + c + clip(s)
            }
        }
        !lines.isNullOrBlank() -> {
            val body = sliceLines(result.text, lines)
            if (body.isEmpty()) "[lines] 区间 \"$lines\" 无效或无内容（共 " + lineCount
            else "[lines] 共 " + lineCount + lines + clip(body)
        }
        else -> clip(result.text, cacheName?.let { "$EXEC_CACHE_SCHEME$it" })
    }
    // Final layout: the header line, an optional [diag] line, an optional [cache] line, then the
    // body.
    return buildString {
        diagHint(result.cause).let { if (it.isNotEmpty()) append("[diag] ").append(it).append('\n') }
        if (cacheName != null) append("[cache] 完整输出已存 ").append(EXEC_CACHE_SCHEME).append(cacheName)
            .append("，用 file read (path=该引用, 可 offset/lines/grep) 取片, 不要重跑命令\n")
    }.let { "$header\n$it$body" }
}
