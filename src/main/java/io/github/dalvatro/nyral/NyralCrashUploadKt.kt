/*
 * Collects crash, ANR and frame reports saved as text files under the app's private crash folder,
 * uploads them, and copies the rest to the public Downloads folder. exportPendingCrashes starts a
 * background thread that first retries uploads through uploadCrash and then exports through
 * exportToDownload. Both steps share the "crash_export" preferences, whose per-file-name flags
 * (uploaded_, authfailed_, done_) stop a file from being handled twice. recentLogs scrubs log
 * lines with the regexes below before they are shared.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The email pattern runs first in sanitizeLogLine, because userhostRegex would also match an email
 * and would leave a different redaction.
 */
private val emailRegex = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")

private val userhostRegex = Regex("[A-Za-z0-9_.\\-]+@[A-Za-z0-9_.\\-]+(?::\\d+)?")

/**
 * Group 1 keeps the separator, key and equals sign, so "?token=abc&id=7" becomes
 * "?token=[redacted]&id=[redacted]".
 */
private val queryParamValueRegex = Regex("([?&][A-Za-z0-9_\\-]+\\s*=\\s*)[^&\\s\\\"'<>]+")

/**
 * At least two slash segments are needed, so "/data/user" is redacted but a lone "/x" or a
 * fraction like "1/2" is not.
 */
private val absPathRegex = Regex("(?:/[A-Za-z0-9_][A-Za-z0-9_.\\-]*){2,}")

// 通过 MediaStore Downloads 写入系统"下载"目录下的 nyral_crash/；失败返回 false
private fun NyralApp.exportToDownload(file: File): Boolean {
    return try {
        val cv = android.content.ContentValues().apply {
            put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "text/plain")
            put(
                android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
                android.os.Environment.DIRECTORY_DOWNLOADS + "/nyral_crash"
            )
        }
        // insert returns null when no Downloads entry can be created, and the method then reports
        // failure without writing anything.
        val uri = contentResolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
            ?: return false
        contentResolver.openOutputStream(uri)?.use { out ->
            file.inputStream().use { it.copyTo(out) }
        }
        true
    } catch (e: Exception) {
        Log.w("NyralApp", "export crash failed: ${e.message}")
        false
    }
}

// 处理本地崩溃文件(crash_/anr_/frame_ 开头、.txt 结尾)：先重试上传，再把剩余的导出到 Downloads。
private fun runExportPendingCrashes(app: NyralApp) {
    if (!CrashReportConfig.enabled(app)) return
    try {
        val dir = File(app.filesDir, "crash")
        val prefs = app.getSharedPreferences("crash_export", Context.MODE_PRIVATE)
        // listFiles returns null when the crash folder does not exist yet, so the method stops
        // early.
        val pending = dir.listFiles()?.filter {
            it.isFile && (it.name.startsWith("crash_") || it.name.startsWith("anr_") || it.name.startsWith(
                "frame_"
            )) && it.name.endsWith(".txt")
        } ?: return
        if (pending.isEmpty()) return
        // 先重试上传：成功则删除本地副本；已标记 uploaded_/authfailed_ 的跳过
        for (f in pending) {
            if (prefs.getBoolean("uploaded_${f.name}", false)) continue
            if (prefs.getBoolean("authfailed_${f.name}", false)) continue
            if (uploadCrash(app, f)) {
                prefs.edit().putBoolean("uploaded_${f.name}", true).apply()
                // The file is deleted after a successful upload, so the second listing below no
                // longer contains it and it is never exported.
                f.delete()
            }
        }
        // 剩余文件导出到 Downloads，done_ 标记防止重复导出
        val files = dir.listFiles()?.filter {
            it.isFile && (it.name.startsWith("crash_") || it.name.startsWith("anr_") || it.name.startsWith(
                "frame_"
            )) && it.name.endsWith(".txt")
        } ?: return
        for (f in files) {
            val key = "done_${f.name}"
            // Flags are keyed by file name alone, so a file that is re-created with the same name
            // counts as already exported.
            if (prefs.getBoolean(key, false)) continue
            if (app.exportToDownload(f)) {
                prefs.edit().putBoolean(key, true).apply()
            }
        }
    } catch (e: Exception) {
        // 异常一律忽略
    }
}

// 在后台守护线程中上传并导出积压的崩溃文件
fun io.github.dalvatro.nyral.NyralApp.exportPendingCrashes() {
    // Runs off the calling thread because uploads can block on network timeouts and backoff
    // sleeps. As a daemon thread, it does not keep the process alive.
    Thread(Runnable { runExportPendingCrashes(this) }, "crash-export-upload").apply {
        isDaemon = true
    }.start()
}

/**
 * A new formatter is built on every call because SimpleDateFormat is not thread-safe. Locale.US
 * keeps the digits in ASCII.
 */
fun io.github.dalvatro.nyral.NyralApp.now(): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

// 最近 maxLines 行日志，逐行脱敏后以换行拼接
fun io.github.dalvatro.nyral.NyralApp.recentLogs(maxLines: Int = 40): String {
    return try {
        // If history throws, snapshot is used instead. Any later failure returns the fixed text
        // "log unavailable".
        val list = try { io.github.dalvatro.nyral.LogStore.history(null) }
        catch (e: Exception) { io.github.dalvatro.nyral.LogStore.snapshot(null) }
        // 逐行脱敏，防邮箱/路径等敏感串明文带出
        list.takeLast(maxLines).joinToString("\n") { e -> sanitizeLogLine(e.line()) }
    } catch (e: Exception) { "log unavailable" }
}

// 脱敏：邮箱、user@host、URL 查询参数值、绝对路径 -> [redacted]
private fun sanitizeLogLine(line: String): String {
    var s = line
    s = s.replace(emailRegex, "[redacted]")
    s = s.replace(userhostRegex, "[redacted]")
    s = s.replace(queryParamValueRegex, "\$1[redacted]")
    s = s.replace(absPathRegex, "[redacted]")
    return s
}

// 带退避重试上传：失败时不删除本地副本。
private fun uploadCrash(
    app: NyralApp,
    file: File,
    attempts: Int = 4
): Boolean {
    var lastErr: Exception? = null
    // With the default of 4 attempts, the method waits 2 s, 4 s and 8 s between tries, so the
    // waits add up to 14 s on top of the network timeouts.
    repeat(attempts) { attempt ->
        try {
            // 单次连接 10s / 读取 15s
            val client = OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(15L, TimeUnit.SECONDS)
                .build()
            // The whole file is read into memory as one request body.
            val fileReq = file.readText()
                .toRequestBody("text/plain; charset=utf-8".toMediaType())
            val req = Request.Builder().url(app.UPLOAD_URL)
                .method("POST", fileReq)
                .header("X-Auth-Token", app.CRASH_TOKEN)
                .header("X-Install-Id", app.installId)
                .build()
            client.newCall(req).execute().use { r ->
                val code = r.code
                // This is a non-local return from the inline lambdas, so it ends uploadCrash at
                // once. use still closes the response.
                if (code == 200) return true
                // 401/429：不再重试，保留本地副本并标记 authfailed_
                if (code == 401 || code == 429) {
                    io.github.dalvatro.nyral.LogStore.w(
                        "NyralApp",
                        "崩溃上报被拒 HTTP $code, 保留本地副本: ${file.name}"
                    )
                    app.getSharedPreferences("crash_export", Context.MODE_PRIVATE)
                        .edit().putBoolean("authfailed_${file.name}", true).apply()
                    return false
                }
                // Any other status is treated as temporary and leads to another attempt.
                lastErr = RuntimeException("http $code")
                Log.w("NyralApp", "upload crash http $code (attempt ${attempt + 1}/$attempts)")
            }
        } catch (e: Exception) {
            lastErr = e
            Log.w(
                "NyralApp",
                "upload crash failed (attempt ${attempt + 1}/$attempts): ${e.message}"
            )
        }
        // 2000 shl 0, 1, 2 gives 2000, 4000 and 8000 ms. No sleep follows the last attempt.
        if (attempt < attempts - 1) Thread.sleep(2000L shl attempt) // 2s,4s,8s
    }
    Log.w(
        "NyralApp",
        "upload crash give up after $attempts attempts: ${lastErr?.message ?: "unknown"}"
    )
    return false
}

fun io.github.dalvatro.nyral.NyralApp.versionCode(): Int = try {
    // longVersionCode is cut down to its lower 32 bits. The method returns 0 if the package lookup
    // fails.
    packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
} catch (e: Exception) { 0 }

fun io.github.dalvatro.nyral.NyralApp.versionName(): String = try {
    packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
} catch (e: Exception) { "?" }

// 写本地崩溃副本 crash/crash_<时间戳>.txt
fun io.github.dalvatro.nyral.NyralApp.writeLocalCrash(text: String) {
    // The crash_ prefix and the .txt suffix match the filter in runExportPendingCrashes, which
    // picks these files up on a later run.
    val dir = File(filesDir, "crash"); dir.mkdirs()
    File(dir, "crash_${System.currentTimeMillis()}.txt").writeText(text)
}
