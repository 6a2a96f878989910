/*
 * SFTP file tools over the stored SSH connections: list a remote directory, upload a workdir file
 * or a library attachment, and download a remote file into the workdir's download folder. Each
 * call connects through SshConnKt.connect (so host-key checks and jump hosts apply), does one
 * transfer and disconnects; a stop request aborts a running transfer. Results are plain text.
 */
package io.github.dalvatro.nyral

import android.content.Context
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.SftpProgressMonitor
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream

/**
 * Download limit of 100 MiB, compared with the remote file's size before any bytes are fetched.
 */
private const val SFTP_MAX_DOWNLOAD = 100L * 1024 * 1024
/**
 * At most this many entries are printed; the header still counts them all.
 */
private const val SFTP_LS_MAX = 200

// 参数: JSON 对象, 或 "连接名: 路径" 简写
private fun sftpArgs(arg: String): JSONObject {
    // JSON is tried first. Otherwise the text is split at the first colon: "prod: /var/log" gives
    // conn "prod" and path "/var/log". Text with no colon becomes the conn name with an empty
    // path.
    val t = arg.trim()
    return try { JSONObject(t) } catch (_: Exception) {
        JSONObject().put("conn", t.substringBefore(":").trim()).put("path", t.substringAfter(":", "").trim())
    }
}

// 停止指令到达时中断传输
private val cancelMonitor = object : SftpProgressMonitor {
    override fun init(op: Int, src: String?, dest: String?, max: Long) {}
    // JSch stops a transfer when count returns false, so a stop request takes effect at the next
    // progress callback. The monitor keeps no state and is shared by uploads and downloads.
    override fun count(count: Long): Boolean = !LocalEngine.cancelRequested
    override fun end() {}
}

/** 连上 conn 对应的连接并打开 sftp 通道后执行 block; 失败转成结果文本。 */
private fun withSftp(context: Context, conn: String, block: (ChannelSftp, SshConfigStore.SshConfig) -> String): String {
    // Connections are re-read on each call, so edits made in the settings screen apply to the next
    // tool call.
    val configs = SshConfigStore.load(context)
    if (configs.isEmpty()) return "未配置 SSH 连接，请先在「SSH 配置」中添加"
    if (conn.isBlank()) return "请指定 conn(连接名), 可用连接: ${configs.joinToString("、") { it.name }}"
    val cfg = pickConfig(configs, "$conn:") ?: return "未找到连接 [$conn], 可用连接: ${configs.joinToString("、") { it.name }}"
    val session = try {
        SshConnKt.connect(context, cfg)
    } catch (e: JSchException) {
        // An unknown host key is not reported as a plain failure; SshConnKt builds the reply for
        // that case.
        return if ((e.message ?: "").contains("UnknownHostKey")) SshConnKt.unknownHostPrompt(cfg, e)
        else "SSH 连接失败: ${e.message}"
    } catch (e: Exception) {
        return "SSH 连接失败: ${e.message}"
    }
    // Declared outside try so finally can close the channel even if block throws. It stays null if
    // openChannel fails.
    var ch: ChannelSftp? = null
    return try {
        ch = session.openChannel("sftp") as ChannelSftp
        // JSch's connect timeout is in milliseconds, so the channel gets 15 seconds to open.
        ch.connect(15000)
        block(ch, cfg)
    } catch (e: Exception) {
        // Any exception while a stop is requested, including the abort caused by cancelMonitor, is
        // reported as a user stop rather than an error.
        if (LocalEngine.cancelRequested) "[已停止] 用户中断传输" else "SFTP 失败: ${e.message ?: e.javaClass.simpleName}"
    } finally {
        // Channel and session are closed on every path. Close errors are swallowed so the result
        // text still reaches the caller.
        try { ch?.disconnect() } catch (_: Exception) {}
        try { session.disconnect() } catch (_: Exception) {}
    }
}

fun sshLs(context: Context, arg: String): String {
    val a = sftpArgs(arg)
    // A blank path becomes ".", which realpath resolves against the remote login directory.
    val path = a.optString("path").ifBlank { "." }
    return withSftp(context, a.optString("conn").trim()) { ch, cfg ->
        val dir = ch.realpath(path)
        // Directories sort first because false orders before true for !isDir; names then sort
        // within each group.
        val entries = ch.ls(dir).filterIsInstance<ChannelSftp.LsEntry>()
            .filter { it.filename != "." && it.filename != ".." }
            .sortedWith(compareBy({ !it.attrs.isDir }, { it.filename }))
        buildString {
            append("[${cfg.name}] $dir (${entries.size} 项)\n")
            for (e in entries.take(SFTP_LS_MAX)) {
                val at = e.attrs
                // Each line is marked d for a directory, l for a link, or - otherwise.
                append(if (at.isDir) "d " else if (at.isLink) "l " else "- ")
                append(e.filename)
                if (!at.isDir) append("  ").append(at.size).append("B")
                append("  ").append(at.mtimeString).append('\n')
            }
            if (entries.size > SFTP_LS_MAX) append("…(仅列出前 $SFTP_LS_MAX 项)\n")
        }.trimEnd()
    }
}

fun sshUpload(context: Context, arg: String): String {
    val a = sftpArgs(arg)
    val local = a.optString("local").trim()
    var remote = a.optString("remote").trim()
    if (local.isEmpty() || remote.isEmpty()) return "参数格式错误(需 JSON: conn/local/remote), local 为工作目录文件名或 att:// 附件"
    // 本地来源: 私有附件库 或 公共工作目录
    val src: InputStream
    val size: Long
    val baseName: String
    if (local.startsWith("att://")) {
        val key = local.removePrefix("att://")
        val f: File = AttachmentStore.fileOf(context, key) ?: return "未找到附件 $local"
        src = f.inputStream(); size = f.length(); baseName = key
    } else {
        val bytes = WorkDir.read(context, local) ?: return "工作目录中未找到文件 $local"
        src = ByteArrayInputStream(bytes); size = bytes.size.toLong(); baseName = local.substringAfterLast('/')
    }
    // use closes the local stream even when withSftp returns early on a connection error.
    return src.use { input ->
        withSftp(context, a.optString("conn").trim()) { ch, cfg ->
            val isDir = remote.endsWith("/") || runCatching { ch.stat(remote).isDir }.getOrDefault(false)
            if (isDir) remote = remote.trimEnd('/') + "/" + baseName
            ch.put(input, remote, cancelMonitor, ChannelSftp.OVERWRITE)
            // The reported size is the local source size, not a remote check.
            if (LocalEngine.cancelRequested) "[已停止] 用户中断上传" else "已上传 $local → [${cfg.name}] $remote ($size 字节)"
        }
    }
}

fun sshDownload(context: Context, arg: String): String {
    val a = sftpArgs(arg)
    // path is accepted in place of remote, so the "conn: path" shorthand also works here.
    val remote = a.optString("remote").ifBlank { a.optString("path") }.trim()
    if (remote.isEmpty()) return "参数格式错误(需 JSON: conn/remote, 可选 name 保存文件名)"
    // Without a name, the last segment is used: "/var/log/app.log/" gives "app.log". The check
    // below rejects a name that is empty or contains a path separator.
    val name = a.optString("name").trim().ifEmpty { remote.trimEnd('/').substringAfterLast('/') }
    if (name.isEmpty() || name.contains('/')) return "错误: 保存文件名不能为空或含路径分隔符"
    // The download goes to a cache temp file first; the finally block deletes it on every outcome.
    val tmp = File.createTempFile("sftp_", ".part", context.cacheDir)
    try {
        return withSftp(context, a.optString("conn").trim()) { ch, cfg ->
            val st = ch.stat(remote)
            if (st.isDir) return@withSftp "远端 $remote 是目录, 请先用 ssh_ls 查看后指定文件"
            // Directories and oversized files are rejected before opening the transfer, so nothing
            // is written in those cases.
            if (st.size > SFTP_MAX_DOWNLOAD) return@withSftp "远端文件过大(${st.size} 字节), 上限 100MB"
            tmp.outputStream().use { ch.get(remote, it, cancelMonitor, ChannelSftp.OVERWRITE, 0L) }
            if (LocalEngine.cancelRequested) return@withSftp "[已停止] 用户中断下载"
            if (!workDirWriteFromFile(context, name, tmp, WorkDir.SUB_DIR_DOWNLOADS)) return@withSftp "写入工作目录失败: $name"
            // The name actually stored may differ from the requested one; the requested name is
            // used if the lookup returns null.
            val saved = workDirActualName(context, name, WorkDir.SUB_DIR_DOWNLOADS) ?: name
            "已下载 [${cfg.name}] $remote → ${WorkDir.displaySubPath(WorkDir.SUB_DIR_DOWNLOADS)}$saved (${tmp.length()} 字节)"
        }
    } finally {
        tmp.delete()
    }
}
