/*
 * Downloads a model file to disk, first as 4 MiB parts fetched one by one from a fixed base URL
 * and joined into one checked file, otherwise as a whole file from a list of URLs with HTTP Range
 * resume. downloadFileWithResume is the entry: it returns early when target already matches size
 * and MD5, tries downloadByParts for files above PART_SIZE, then falls back to downloadWhole,
 * which walks the URLs through downloadResume. Both paths write into a sibling ".part" file and
 * move it onto target with replaceWithPart only after length and MD5 match. Parts stay under
 * filesDir/model_parts between runs, so an interrupted download skips parts that are already
 * complete.
 */
package io.github.dalvatro.nyral

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit

/** 单个分片的最大尝试次数。 */
private const val FETCH_MAX_ATTEMPTS = 3

/**
 * Part size in bytes, 4 MiB; also the size above which downloadFileWithResume tries the part path
 * first.
 */
internal const val PART_SIZE = 4L * 1024 * 1024

/** 分片下载的基础 URL。 */
internal const val PARTS_BASE_URL = "https://models.example/nyral-models/releases/download/v1/"

// ── 4MB 分片下载 ──────────────────────────────────────

/**
 * 分片下载入口。关键点：
 *   - 分片落 filesDir/model_parts/<remoteName>.p<i>。
 *   - 断点续传：每片已存在且长度正确 → 跳过。
 *   - 各片串行下载，逐级累加进度回调。
 *   - 全片就绪后拼接到 target；任一片下载失败 → 返回 false（让上层回退整文件）。
 */
internal fun downloadByParts(
    target: File, remoteName: String, expectMd5: String, size: Long, onProgress: (Long) -> Unit,
): Boolean {
    // Without the app context there is no filesDir, so the part path reports failure and the
    // caller falls back to the whole-file download.
    val ctx = ModelUpdater.app ?: return false
    val root = File(ctx.filesDir, "model_parts").apply { mkdirs() }
    // 分片数 (ceil)
    val n = ((size + PART_SIZE - 1) / PART_SIZE).toInt()
    // Example: size 10 MiB gives n = (10 + 4 − 1) / 4 = 3 parts, named remoteName.p0 to .p2,
    // matching the URL suffixes used below.
    val parts = (0 until n).map { File(root, "$remoteName.p$it") }

    // 进度 = 本地已有分片字节 / 总 size
    var progress = parts.filter { it.exists() && it.length() <= PART_SIZE }.sumOf { it.length() }
    // The starting progress counts every existing part no longer than PART_SIZE, including
    // unfinished ones; the loop subtracts a part again before it is re-fetched.
    if (progress > 0) {
        onProgress(progress)
        LogStore.i("mem", "分片续传: 本地已有 ${progress / 1048576}MB/共 ${size / 1048576}MB")
    }

    for (i in 0 until n) {
        // With 10 MiB, parts 0 and 1 expect 4 MiB and the last expects 10 − 2·4 = 2 MiB.
        val expectLen = if (i == n - 1) size - i * PART_SIZE else PART_SIZE
        val f = parts[i]
        // A part of exactly the expected length is skipped without hashing; the MD5 of the joined
        // file in assembleParts checks the content.
        if (f.exists() && f.length() == expectLen) continue
        // A leftover of the wrong length is removed and its bytes taken out of progress, so they
        // are not counted twice.
        if (f.exists()) { progress -= f.length(); f.delete() }
        val got = fetchChunkWithRetry("$PARTS_BASE_URL$remoteName.p$i", f, expectLen)
        // Any failed part abandons the part path; parts already fetched stay on disk for a later
        // run.
        if (got < 0) return false
        progress += got
        onProgress(progress)
    }
    return assembleParts(target, parts, size, expectMd5, onProgress)
}

internal fun assembleParts(
    target: File, chunks: List<File>, expectSize: Long, expectMd5: String,
    onProgress: (Long) -> Unit,
): Boolean {
    // Joins into target.name + ".part", the same temp name downloadWhole uses, so target is
    // touched only after both checks pass.
    val partial = File(target.parentFile, target.name + ".part")
    try {
        concatParts(chunks, partial)
        if (partial.length() != expectSize) {
            throw IOException("拼接长度异常 ${partial.length()}/$expectSize")
        }
        if (md5(partial) != expectMd5) { chunks.forEach { it.delete() }; throw IOException("拼接 MD5 异常") }
        replaceWithPart(target, partial)
        // 拼接成功后删除分片
        chunks.forEach { it.delete() }
        onProgress(expectSize)
        return true
    } catch (e: Exception) {
        partial.delete()
        Log.w("ModelUpdater", "分片拼接失败: ${e.message}")
        return false
    }
}

internal fun concatParts(chunks: List<File>, dest: File) {
    // FileOutputStream truncates dest first, and parts are appended in list order, so the list
    // order is the byte order.
    FileOutputStream(dest).use { out ->
        chunks.forEach { f -> f.inputStream().use { ins -> copyTo(ins, out) } }
    }
}

/** 以 64KB 缓冲复制，返回复制的字节数。 */
internal fun copyTo(input: InputStream, out: OutputStream): Long {
    val buf = ByteArray(64 * 1024)
    var total = 0L
    while (true) {
        val n = input.read(buf)
        // Returns only at end of stream; a read of zero bytes just loops again.
        if (n == -1) return total
        out.write(buf, 0, n)
        total += n
    }
}

internal fun progressOf(done: Long, total: Long): Long {
    if (total <= 0) return 0
    // Example: done 3 MiB of total 10 MiB gives 30; coerceIn caps any overshoot at 100, and total
    // ≤ 0 returns 0 to avoid dividing by zero.
    return (done * 100 / total).coerceIn(0, 100)
}

/**
 * 单片 HTTP GET，不重试，外层负责重试。
 * HTTP 403/404 抛 PartMissingException，由上层回退整文件下载。
 */
internal fun fetchChunk(url: String, dest: File, expectLen: Long): Long {
    // 每片下载到独立临时文件，成功后 rename
    val tmp = File(dest.parentFile, dest.name + ".tmp")
    try {
        // A new client per part, with 10 s connect and 30 s read timeouts.
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        val req = Request.Builder().url(url)
            .header("User-Agent", "Nyral-Android")
            .build()
        val got = client.newCall(req).execute().use { resp ->
            when (resp.code) {
                // 403 and 404 mean the part is not published; PartMissingException skips the
                // retries in fetchChunkWithRetry.
                403, 404 -> throw PartMissingException()
                200 -> resp.body?.byteStream()?.use { input ->
                    FileOutputStream(tmp).use { out -> copyTo(input, out) }
                } ?: throw IOException("empty body")
                else -> throw IOException("HTTP ${resp.code}")
            }
        }
        // The length is checked before rename, so dest only ever holds a complete part.
        if (got != expectLen) throw IOException("分片长度异常 $got/$expectLen")
        if (dest.exists()) dest.delete()
        // When rename fails, the content is copied and tmp removed.
        if (!tmp.renameTo(dest)) { tmp.copyTo(dest); tmp.delete() }
        return got
    } catch (e: Exception) {
        tmp.delete()
        // tmp is removed on any failure and the exception rethrown for the retry loop.
        throw e
    }
}

internal fun fetchChunkWithRetry(url: String, dest: File, expectLen: Long): Long {
    var attempt = 1
    while (attempt <= FETCH_MAX_ATTEMPTS) {
        try { return fetchChunk(url, dest, expectLen) }
        catch (e: PartMissingException) {
            LogStore.i("mem", "分片资源不可用(${e.message}), 回退整文件下载")
            // A missing part is not retried; -1 tells downloadByParts to give up the part path.
            return -1
        }
        catch (e: Exception) {
            Log.w("ModelUpdater", "分片下载第 $attempt 次失败: ${e.message}")
            if (attempt < FETCH_MAX_ATTEMPTS) {
                // Example: failures 1 and 2 sleep 1000 and 2000 ms, or 3000 ms each when isOffline
                // is true; there is no sleep after the third.
                val backoff = if (ModelUpdater.isOffline(e)) 3000L else 1000L * attempt
                Thread.sleep(backoff)
            }
            attempt++
        }
    }
    // After three failures it returns -1, the same signal as a missing part.
    return -1
}

/**
 * 下载并落盘到 target。增量更新策略：
 *   - target 已存在且 size+MD5 匹配 → 直接返回 true（零重下）。
 *   - size > 4MB → 走分片下载。
 *   - 分片不可用 → 回退整文件 URL。
 */
internal fun downloadFileWithResume(
    target: File,
    urls: List<String>,
    md5: String,
    expectSize: Long,
    onProgress: (Long) -> Unit = {},
): Boolean {
    // 已落盘且 size/MD5 吻合 → 直接返回，零重下
    if (target.exists() && target.length() == expectSize && md5(target) == md5) {
        onProgress(expectSize); return true
    }

    // The part names come from the last path segment of the first URL, or target's name when the
    // list is empty.
    val remoteName = urls.firstOrNull()?.substringAfterLast('/') ?: target.name
    // > 4MB 先走分片下载，分片存于 filesDir/model_parts
    if (expectSize > PART_SIZE && downloadByParts(target, remoteName, md5, expectSize, onProgress)) return true

    // 整文件下载（<=4MB 或分片不可用）
    return downloadWhole(target, urls, md5, expectSize, onProgress)
}

/**
 * 单 URL 断点续传下载，供 downloadWhole 遍历源时调用。
 * 最多尝试 8 次，失败后按指数退避（上限 16s，离线时固定 2s）重试。
 * 长度达标后校验 MD5，失败原因写入 ModelUpdater.lastError。
 */
internal fun downloadResume(
    urlStr: String,
    target: File,
    md5: String,
    expectSize: Long,
    onProgress: (Long) -> Unit,
): Boolean {
    var lastErr = ""
    var pooledDownloaded = 0L
    var attempt = 0
    while (attempt < 8) {
        // Each attempt restarts from the file's real length, so bytes from earlier attempts are
        // kept and resumed.
        val existing = if (target.exists()) target.length() else 0L
        // A file longer than declared cannot be resumed, so it is dropped and the download starts
        // at 0.
        if (existing > expectSize) { target.delete(); pooledDownloaded = 0L
        } else pooledDownloaded = existing

        // Already full length: skip the network and go straight to the MD5 check.
        if (pooledDownloaded == expectSize) break

        try {
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
            // Range asks from the current length; identity encoding keeps received bytes equal to
            // file bytes.
            val req = Request.Builder().url(urlStr)
                .header("Range", "bytes=$pooledDownloaded-")
                .header("User-Agent", "Nyral-Android")
                .header("Accept-Encoding", "identity")
                .build()

            client.newCall(req).execute().use { resp ->
                val code = resp.code
                // 非 200/206 抛出后按 attempt 退避重试
                if (code != 200 && code != 206) throw RuntimeException("HTTP $code")
                if (code == 206) {
                    val cr = resp.header("Content-Range") ?: ""
                    // Example: "bytes 1024-2047/4096" yields 1024; a missing header yields null,
                    // which never equals the offset, so it counts as a mismatch.
                    val startOff = cr.replace("bytes", "").trim().substringBefore("-").trim()
                        .toLongOrNull()
                    if (startOff != pooledDownloaded) {
                        // 起点与本地长度不符：续接会错位，删掉从 0 重来
                        target.delete()
                        onProgress(0L)
                        throw RuntimeException("Content-Range 起点异常: [$cr] 期望 $pooledDownloaded")
                    }
                } else if (pooledDownloaded > 0) {
                    // 服务器不支持 Range，返回整文件：从 0 重写
                    target.delete(); onProgress(0L); pooledDownloaded = 0L
                }

                var close = false
                // Appends to target; a null body writes nothing and the length check below then
                // throws.
                resp.body?.byteStream()?.use { input ->
                    FileOutputStream(target, true).use { out ->
                        val buf = ByteArray(64 * 1024)
                        var n: Int
                        var reported = pooledDownloaded
                        while (input.read(buf).also { n = it } != -1) {
                            val remaining = expectSize - pooledDownloaded
                            if (remaining <= 0) { close = true; break }
                            // Example: remaining 1000 and n 65536 writes 1000 bytes; if another
                            // read returns data, remaining is 0 and the overflow flag deletes the
                            // file.
                            val toWrite = if (n > remaining) remaining.toInt() else n
                            out.write(buf, 0, toWrite)
                            pooledDownloaded += toWrite
                            // Progress is reported at most once per 256 KiB received, plus once
                            // when the stream ends.
                            if (pooledDownloaded - reported >= 256 * 1024) {
                                onProgress(pooledDownloaded); reported = pooledDownloaded
                            }
                        }
                        onProgress(pooledDownloaded)
                    }
                }
                if (close) {
                    target.delete()
                    throw RuntimeException("响应超出 manifest 声明长度")
                }
                // A short stream counts as a failure, so the next attempt resumes from the new
                // length.
                if (pooledDownloaded < expectSize) {
                    throw RuntimeException("连接提前结束: $pooledDownloaded/$expectSize")
                }
            }
            pooledDownloaded = 0L
            // Success also uses an attempt; the loop top then sees the full length and breaks.
            attempt++
        } catch (e: Exception) {
            lastErr = e.message ?: "IO 异常"
            attempt++
            if (attempt >= 8) break
            val backoff = if (ModelUpdater.isOffline(e)) 2000L else {
                // Example: after the first failure attempt is 1, giving 1000 ms, then 2000, 4000,
                // 8000, 16000, capped at 16000 after that; isOffline errors wait 2000 ms.
                val b = 1000L shl (attempt - 1)
                if (b > 16000L) 16000L else b
            }
            Log.w("ModelUpdater", "第 $attempt 次下载中断: ${e.message}, ${backoff}ms 后重试")
            Thread.sleep(backoff)
            pooledDownloaded = 0L
        }
    }

    // 长度达标再校 MD5
    if (target.exists() && target.length() == expectSize) {
        // A wrong MD5 deletes the file, so the next source starts from zero.
        if (md5(target) != md5) {
            target.delete(); ModelUpdater.lastError = "MD5 校验失败"; return false
        }
        return true
    }
    // lastError keeps the last exception message, or the length-check text when none was recorded.
    ModelUpdater.lastError = lastErr.ifEmpty { "长度校验失败" }
    return false
}

/**
 * 整文件下载（<=4MB 或分片不可用时）。
 * 落到 target.part，成功后替换 target。
 */
internal fun downloadWhole(
    target: File,
    urls: List<String>,
    expectMd5: String,
    expectSize: Long,
    onProgress: (Long) -> Unit,
): Boolean {
    val tmp = File(target.parentFile, target.name + ".part")
    for (u in urls) {
        try {
            // Every URL writes to the same tmp, so bytes from one source are resumed by the next.
            if (downloadResume(u, tmp, expectMd5, expectSize, onProgress)) {
                replaceWithPart(target, tmp)
                onProgress(expectSize)
                return true
            }
        } catch (e: Exception) { Log.w("ModelUpdater", "下载源失败 $u: $e") }
        // tmp 已达或超过声明长度仍失败（如 MD5 不符）时删除，避免后续续传在脏数据上继续
        if (tmp.exists() && tmp.length() >= expectSize) tmp.delete()
        // After a failed source, progress is reported as the bytes left in tmp.
        onProgress(tmp.length())
    }
    return false
}

/** 用 part 替换 target：优先 rename，失败时复制内容后删除 part。 */
internal fun replaceWithPart(target: File, part: File) {
    // If target cannot be deleted, its content is overwritten by copying part into it.
    if (target.exists() && !target.delete()) {
        FileInputStream(part).use { ins ->
            FileOutputStream(target).use { out -> ins.copyTo(out) }
        }
        part.delete()
        return
    }
    // When rename fails, part is copied into target and then deleted.
    if (!part.renameTo(target)) {
        FileInputStream(part).use { ins ->
            FileOutputStream(target).use { out -> ins.copyTo(out) }
        }
        part.delete()
    }
}
