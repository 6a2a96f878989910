/*
 * Security settings shared by the tool gate and the approval sheet. dangerMode is the gate mode
 * kept in app_prefs ("strict" asks before every risky tool, "auto" asks only for the risky ones
 * the gate does not trust, "off" asks for nothing); setDangerMode stores a new mode and tells every
 * listener added through addModeListener. ALLOW_CATALOG names the risky tools a scheduled task may
 * be pre-authorised for, and normalizeAllowKey maps a tool name or a loosely written key onto one
 * of its keys. audit appends one line per security-relevant action to an app-private log and
 * mirrors it to LogStore under "SEC".
 */
package io.github.dalvatro.nyral

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

object SecurityConfig {
    enum class RiskLevel { LOW, MEDIUM, HIGH, CRITICAL }

    private const val PREFS = "app_prefs"
    private const val KEY_MODE = "danger_mode"
    private const val DEFAULT_MODE = "auto"
    private const val AUDIT_FILE = "security_audit.log"
    // Past this size the oldest half of the audit log is dropped.
    private const val AUDIT_MAX_BYTES = 512 * 1024

    /** 可预授权给定时任务的危险工具：key → 中文说明（有序，界面按此顺序列出）。 */
    val ALLOW_CATALOG: Map<String, String> = linkedMapOf(
        "shell_run" to "本机脚本执行",
        "ssh_run" to "远程 SSH 命令",
        "ssh_file" to "SSH 文件上传/下载",
        "file_write" to "写入工作目录文件",
        "file_export" to "导出附件到公共目录",
        "web_save" to "保存网页/下载文件",
        "browser" to "操作内置浏览器",
        "gen_image" to "AI 生成图片",
        "mcp" to "调用 MCP 服务工具",
    )

    // Tool names and short forms that map onto a catalog key.
    private val ALIASES: Map<String, String> = mapOf(
        "shell" to "shell_run", "sh" to "shell_run", "script" to "shell_run", "script_run" to "shell_run",
        "ssh" to "ssh_run", "ssh_exec" to "ssh_run",
        "ssh_upload" to "ssh_file", "ssh_download" to "ssh_file", "ssh_ls" to "ssh_file", "sftp" to "ssh_file",
        "file" to "file_write", "workdir_write" to "file_write", "write_file" to "file_write",
        "export" to "file_export",
        "web_download" to "web_save", "download" to "web_save",
        "browser_open" to "browser", "web_browser" to "browser",
        "image_gen" to "gen_image", "genimage" to "gen_image",
        "mcp_call" to "mcp",
    )

    private val modeListeners = CopyOnWriteArrayList<(String) -> Unit>()
    private val auditLock = Any()

    /**
     * Lower-cases, turns '-', '.' and spaces into '_', strips outer underscores and resolves
     * aliases, so " SSH-Upload " gives "ssh_file". Anything else comes back in that normal form,
     * and a blank input gives "".
     */
    fun normalizeAllowKey(s: String): String {
        val k = s.trim().lowercase().replace(Regex("[\\s.\\-]+"), "_").trim('_')
        if (k.isEmpty()) return ""
        return ALIASES[k] ?: k
    }

    /** 当前闸门模式：strict / auto / off。 */
    fun dangerMode(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_MODE, DEFAULT_MODE) ?: DEFAULT_MODE

    /** Stores the mode, audits the change and notifies listeners (on the calling thread). */
    fun setDangerMode(ctx: Context, mode: String) {
        val old = dangerMode(ctx)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_MODE, mode).apply()
        if (old == mode) return
        audit(ctx, "gate_mode", "$old -> $mode", "user", "ui")
        for (l in modeListeners) runCatching { l(mode) }
    }

    fun modeText(ctx: Context, m: String): String = when (m) {
        "strict" -> ctx.getString(R.string.sec_mode_strict)
        "auto" -> ctx.getString(R.string.sec_mode_auto)
        "off" -> ctx.getString(R.string.sec_mode_off)
        else -> m
    }

    fun addModeListener(l: (String) -> Unit) { modeListeners.addIfAbsent(l) }

    fun removeModeListener(l: (String) -> Unit) { modeListeners.remove(l) }

    /**
     * Appends {"ts","action","detail","actor","channel"} as one JSON line. Failures are logged
     * and swallowed, so an audit never breaks the action it records.
     */
    fun audit(ctx: Context, action: String, detail: String, actor: String, channel: String) {
        val line = JSONObject()
            .put("ts", System.currentTimeMillis())
            .put("action", action)
            .put("detail", detail.take(2000))
            .put("actor", actor)
            .put("channel", channel)
            .toString()
        runCatching {
            synchronized(auditLock) {
                val f = File(ctx.applicationContext.filesDir, AUDIT_FILE)
                if (f.length() > AUDIT_MAX_BYTES) {
                    val lines = f.readLines()
                    f.writeText(lines.drop(lines.size / 2).joinToString("\n", postfix = "\n"))
                }
                f.appendText(line + "\n")
            }
        }.onFailure { android.util.Log.w("SEC", "audit write failed: ${it.message}") }
        runCatching { LogStore.i("SEC", "[$channel/$actor] $action: ${detail.take(300)}") }
    }
}
