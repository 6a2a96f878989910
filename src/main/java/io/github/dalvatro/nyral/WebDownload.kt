/*
 * Fetches web content over HTTP for three tools. download returns a page's body as UTF-8 text
 * capped near 2 MB, extractText turns HTML into readable plain text, and webSave stores a URL's
 * body as a file in the workspace "下载" folder. webSave parses its argument and merges headers,
 * then calls saveOnce at most twice. saveOnce follows redirects, checks each target, and streams
 * the body into a part file under filesDir. An interrupted or short transfer keeps that part file
 * and a JSON meta file, both named by the URL's hash, so the next call for the same URL sends a
 * Range request; once a download completes, the part file is copied out and both cache files are
 * deleted.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.util.Log
import io.github.dalvatro.nyral.WebFetchKt.dropCookieIfCrossDomain
import io.github.dalvatro.nyral.WebFetchKt.mergeHeaders
import io.github.dalvatro.nyral.WebFetchKt.parseHeaders
import okhttp3.Request
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import javax.net.ssl.SSLException

private const val PART_DIR_NAME = "dl_part"
/**
 * Part files shorter than 64 KiB are never resumed: saveOnce's resume check needs pm.got to reach
 * this value, so smaller leftovers are downloaded again from byte 0.
 */
private const val PART_MIN_BYTES = 64L * 1024
// web_save 下载体大小上限 100MB（download() 只读 2MB）
private const val MAX_DOWNLOAD_BYTES = 100 * 1024 * 1024L
private const val HTTP_CODE_PARTIAL = 206
private const val HTTP_CODE_OK = 200
private const val HTTP_CODE_RANGE_416 = 416
private const val HTTP_SERVER_ERROR_MIN = 500

/**
 * Maps a failure to a short cause tag for result messages. Type checks run before message
 * matching, so an UnknownHostException is always "dns" whatever its text. Otherwise the
 * lower-cased message decides: "Read timed out" gives "timeout", "Connection reset" gives "reset",
 * and anything unmatched, including a null message, gives "io".
 */
private fun dlCause(e: Throwable): String {
    val m = (e.message ?: "").lowercase()
    return when {
        e is UnknownHostException -> "dns"
        e is SSLException -> "tls"
        m.contains("timeout") || m.contains("timed out") -> "timeout"
        m.contains("reset") || m.contains("broken pipe") || m.contains("eof") -> "reset"
        else -> "io"
    }
}


/** web.download：HTTP GET 原文（UTF-8，超过 2MB 截断），最多跟随 5 次重定向。 */
fun download(url: String, ua: String = WebTools.UA, extraHeaders: Map<String, String> = emptyMap()): String? {
    var cur = url
    var hdrs = extraHeaders
    // One initial request plus up to 5 redirects; if the sixth response is still a redirect the
    // loop ends and the function returns null. Exceptions from execute() are not caught here and
    // reach the caller.
    repeat(6) {
        // A null client means the current URL was refused, and the attempt ends with an error
        // string instead of a request.
        val client = pinnedClient(cur) ?: return "错误: 目标被 SSRF 拦截: $cur"
        val resp = client.newCall(Request.Builder().apply {
            url(cur); header("User-Agent", ua); header("Accept", "text/html,application/xhtml+xml,*/*;q=0.8")
            for ((k, v) in hdrs) header(k, v)
        }.build()).execute()
        try {
            if (resp.code in 300..399) {
                val loc = resp.header("Location") ?: return null
                val tgt = if (loc.startsWith("http")) loc else URL(URL(cur), loc).toString()
                if (ssrfBlocked(tgt) != null) return "错误: 重定向目标被 SSRF 拦截: $tgt"
                // Headers are carried from hop to hop, with only dropCookieIfCrossDomain applied;
                // unlike saveOnce, they are not merged again for the new host.
                hdrs = dropCookieIfCrossDomain(cur, tgt, hdrs)
                cur = tgt
                // return@repeat only ends this iteration, so the next one requests the new cur;
                // the finally block still closes this response first.
                return@repeat
            }
            val ins = resp.body?.byteStream() ?: return null
            val bos = ByteArrayOutputStream()
            val buf = ByteArray(8192); var total = 0
            // Bytes are counted before they are written, so the chunk that pushes total past 2 MB
            // is dropped and the loop stops without reading the rest of the body.
            ins.use { while (true) { val n = it.read(buf); if (n < 0) break; total += n; if (total > 2 * 1024 * 1024) break; bos.write(buf, 0, n) } }
            val text = bos.toString("UTF-8")
            return if (total > 2 * 1024 * 1024) text + "\n[下载超过2MB已截断]" else text
        } finally {
            resp.close()
        }
    }
    return null
}

fun extractText(html: String): String {
    // The title is captured from the raw HTML before any tags are removed. The (?is) flags make
    // the match case-insensitive and let it span line breaks.
    val title = Regex("(?is)<title[^>]*>(.*?)</title>").find(html)?.groupValues?.get(1)?.trim() ?: ""
    // 整块删除 <script>/<style>/<noscript>（允许标签带属性）
    var t = Regex("(?is)<(script|style|noscript)[^>]*>.*?</\\1>")
        .replace(html, " ")
    // <br> 与块级结束标签转换行，其余标签替换为空格
    t = Regex("(?is)<br\\s*/?>").replace(t, "\n")
    // Closing block tags become line breaks before the catch-all tag regex on the next line runs,
    // so paragraph and row breaks survive in the output.
    t = Regex("(?is)</(p|div|h[1-6]|li|tr)>").replace(t, "\n")
    t = Regex("(?s)<[^>]+>").replace(t, " ")
    // 常见 HTML 实体还原
    t = t.replace("&nbsp;", " ").replace("&lt;", "<")
        .replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&")
    // When a title was found it is prefixed as a first line; otherwise only the stripped text is
    // returned.
    return if (title.isNotEmpty()) "标题: $title\n$t" else t
}

// ── web.save：下载网页/文件原文 → workspace/下载/（断点续传） ──

// ==================== 断点续传缓存（filesDir/dl_part/<key>.part 暂存正文 + <key>.json 元信息）====================
private data class PartMeta(var url: String = "", var got: Long = 0L, var total: Long = -1L, var etag: String = "", var lastMod: String = "")

/**
 * The key is the 32-character lower-case hex MD5 of the URL bytes, so each distinct URL string
 * gets its own pair of cache files.
 */
private fun partKey(url: String): String =
    MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }

private fun partFileOf(ctx: Context, url: String): File = File(File(ctx.filesDir, PART_DIR_NAME), partKey(url) + ".part")

private fun metaFileOf(ctx: Context, url: String): File = File(File(ctx.filesDir, PART_DIR_NAME), partKey(url) + ".json")

/**
 * Returns null when the meta file is missing or is not valid JSON. Missing keys fall back to got=0
 * and total=-1, which later fails the 64 KiB resume test, so the download starts from byte 0.
 */
private fun readPartMeta(mf: File): PartMeta? = try {
    if (mf.isFile) {
        val j = JSONObject(mf.readText(Charsets.UTF_8))
        PartMeta(
            url = j.optString("url"),
            got = j.optLong("got", 0L),
            total = j.optLong("total", -1L),
            etag = j.optString("etag"),
            lastMod = j.optString("lastMod")
        )
    } else {
        null
    }
} catch (e: Exception) {
    null
}

private fun writePartMeta(mf: File, url: String, got: Long, total: Long, etag: String, lastMod: String) {
    // Creates the cache directory if needed. Any write failure is swallowed, which leaves only a
    // download that cannot resume later.
    runCatching {
        mf.parentFile?.mkdirs()
        mf.writeText(JSONObject().put("url", url).put("got", got).put("total", total).put("etag", etag).put("lastMod", lastMod).toString(), Charsets.UTF_8)
    }
}

private fun dropPart(ctx: Context, url: String) {
    // Each delete runs in its own runCatching, so a failure on the part file still lets the meta
    // file be removed.
    runCatching { partFileOf(ctx, url).delete() }
    runCatching { metaFileOf(ctx, url).delete() }
}

// ── 一次 GET 尝试的结果 ──────────────────────────────
private data class DlResult(
    val success: Boolean,                    // 下载成功
    val msg: String,                         // 返回给调用方的说明
    val retryable: Boolean = false,           // 可立即重试（连接/读流中断、续传断点失效等）
    val statusCode: Int = 0,                  // HTTP 状态码
    val got: Long = 0L,                       // 已落盘字节数
    val total: Long = 0L,                     // 期望总字节
    val stage: String? = null                 // 阶段（connect/status/range/precheck/body/write/done）
)

/**
 * Makes one download attempt and reports it as a DlResult. The part and meta files are looked up
 * again on every hop from the current URL, so resume state belongs to the final redirect target.
 * Example: with meta got=100000, total=500000 and a part file of 100000 bytes, the request carries
 * "Range: bytes=100000-".
 */
private fun saveOnce(
    ctx: Context, urlIn: String, nameIn: String, hdrs: Map<String, String>
): DlResult {
    var url = urlIn
    var extra = hdrs
    var hops = 0
    // 最多跟随 5 次重定向
    while (hops <= 5) {
        // When no client is returned, ssrfBlocked is called again only to choose the message: a
        // reason means the target was blocked, and null means the URL could not be opened.
        val client = pinnedClient(url, 60000) ?: return run {
            val bad = ssrfBlocked(url)
            val m = if (bad == null) "打开连接失败(URL非法或解析失败)" else "目标被 SSRF 拦截: $bad"
            DlResult(false, m, retryable = false)
        }
        val partFile = partFileOf(ctx, url)
        val metaFile = metaFileOf(ctx, url)
        val pm = readPartMeta(metaFile)
        // 仅当元信息与 part 文件长度一致、达到续传下限且尚未下完时才从断点续传
        var got = if (pm != null && pm.url == url && pm.got >= PART_MIN_BYTES &&
            (pm.total <= 0 || pm.got < pm.total) && partFile.isFile && partFile.length() == pm.got
        ) pm.got else 0L

        // 发起 GET（含可能的 Range 续传）
        val resp = try {
            client.newCall(Request.Builder().apply {
                url(url); header("User-Agent", WebTools.UA); header("Accept", "*/*")
                for ((k, v) in extra) header(k, v)
                // If-Range uses the stored ETag, or Last-Modified when the ETag is blank. If
                // neither was stored, only Range is sent.
                if (got > 0) {
                    header("Range", "bytes=$got-")
                    (pm?.etag?.ifBlank { pm.lastMod } ?: "").takeIf { it.isNotBlank() }?.let { header("If-Range", it) }
                }
            }.build()).execute()
        } catch (e: SocketException) {
            // A socket failure while connecting is marked retryable. Any other exception, such as
            // a DNS or TLS failure, ends at once.
            return DlResult(
                success = false,
                msg = "下载被服务器中断(${e.message}) stage=connect cause=${dlCause(e)}",
                retryable = true,
                statusCode = 0,
                got = 0L,
                total = 0L,
                stage = "connect"
            )
        } catch (e: Exception) {
            return DlResult(
                false,
                "${e.message ?: "未知错误"} stage=connect cause=${dlCause(e)}",
                retryable = false,
                statusCode = 0,
                got = 0L,
                total = 0L,
                stage = "connect"
            )
        }

        try {
            val code = resp.code

            if (code in 300..399) {
                val loc = resp.header("Location")
                    ?: return DlResult(false, "重定向无 Location", retryable = false)
                val tgt = if (loc.startsWith("http")) loc else try {
                    URL(URL(url), loc).toString()
                } catch (_: Throwable) {
                    return DlResult(false, "重定向目标解析失败", retryable = false)
                }
                if (ssrfBlocked(tgt) != null) {
                    return DlResult(false, "重定向目标被 SSRF 拦截: $tgt", retryable = false)
                }
                val stripped = dropCookieIfCrossDomain(url, tgt, extra)
                // Headers for the next hop are first stripped of cookies when the domain changes,
                // then merged again for the new target.
                extra = mergeHeaders(ctx, tgt, stripped)
                url = tgt
                hops++
                continue
            }

            // A 416 is handled before the 2xx check. Clearing the part here means the retry in
            // webSave starts from byte 0.
            if (code == HTTP_CODE_RANGE_416) {
                dropPart(ctx, url)
                return DlResult(false, "服务端拒绝续传范围(http=416), 断点已清除, 重试会从头下载", retryable = true, statusCode = code, stage = "range")
            }
            if (code !in HTTP_CODE_OK..299) {
                return DlResult(false, "HTTP $code (stage=status cause=${if (code >= HTTP_SERVER_ERROR_MIN) "http_5xx" else "http_4xx"})", retryable = false, statusCode = code, stage = "status")
            }

            var name = nameIn
            if (name.isEmpty()) {
                val cd = resp.header("Content-Disposition") ?: ""
                // Example: "attachment; filename=\"a.pdf\"" gives a.pdf. With no match the last
                // path segment without its query is used, so ".../f/b.zip?x=1" gives b.zip, and an
                // empty segment gives "download".
                name = Regex("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?").find(cd)?.groupValues?.get(1)?.trim()
                    ?: url.substringAfterLast('/').substringBefore('?').ifEmpty { "download" }
            }
            name = WorkDir.sanitize(name).ifEmpty { "download" }

            // Content-Length is -1 when it is absent or not a number. serverTotal is then -1 as
            // well, so the size precheck and the completeness check below are skipped.
            val cl = resp.header("Content-Length")?.toLongOrNull() ?: -1L
            // 206 时 Content-Length 只是剩余部分，总长 = 断点 + 剩余
            val serverTotal = if (code == HTTP_CODE_PARTIAL && cl > 0) got + cl else cl

            // 预估总长超上限直接拒绝
            if (serverTotal > MAX_DOWNLOAD_BYTES) {
                // The part is dropped before refusing, so an oversized file is never resumed.
                dropPart(ctx, url)
                return DlResult(false, "文件超过 100MB 上限 ($serverTotal 字节, stage=precheck cause=size)", retryable = false, statusCode = code, got = 0L, total = serverTotal, stage = "precheck")
            }

            // part 文件追加写入：206 → 续传写（+got）；200 → 不支持 Range，从 0 重下
            var writeTotal = if (code == HTTP_CODE_PARTIAL) got else 0L
            if (code == HTTP_CODE_PARTIAL) {
                // The first number of Content-Range must equal the resume offset. Example: "bytes
                // 100000-499999/500000" passes when got is 100000. A missing or unparsable header
                // gives -1, and the part is cleared.
                val startAt = Regex("bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)").find(resp.header("Content-Range") ?: "")
                    ?.groupValues?.get(1)?.toLongOrNull() ?: -1L
                if (startAt != got) {
                    dropPart(ctx, url)
                    return DlResult(false, "服务端返回的续传区间与断点不符(start=$startAt resume=$got), 断点已清除", retryable = true, statusCode = code, got = 0L, total = 0L, stage = "range")
                }
            } else {
                // A 200 to a Range request means the whole body is coming. The meta file is
                // deleted and writeTotal becomes 0, so the part file below is opened without
                // append and is overwritten.
                if (got > 0) {
                    Log.i("Nyral", "server ignored Range (http=200), restart download from 0")
                    runCatching { metaFile.delete() }
                    writeTotal = 0L
                    got = 0L
                }
            }

            // 缓存校验信息，供中断后写入断点元信息
            val resEtag = resp.header("ETag") ?: ""
            val resLastMod = resp.header("Last-Modified") ?: ""

            val ins = resp.body?.byteStream()
                ?: return DlResult(false, "响应无内容(got=0, stage=body)", retryable = false, statusCode = code, got = 0L, total = serverTotal, stage = "body")
            // The cache directory may not exist yet when no meta file was ever written, and
            // FileOutputStream needs it.
            partFile.parentFile?.mkdirs()

            // 边下载边计数字节，超上限立刻中止（不依赖可能不准的 Content-Length）
            var got2 = writeTotal
            try {
                // The file is opened in append mode only for a resumed 206, so new bytes follow
                // the bytes already saved.
                FileOutputStream(partFile, writeTotal > 0).use { out ->
                    ins.use { inp ->
                        val buf = ByteArray(8192)
                        var n: Int
                        while (inp.read(buf).also { n = it } > 0) {
                            got2 += n
                            // The cap is enforced on bytes actually received, so a wrong or
                            // missing Content-Length cannot let more than 100 MB be written.
                            if (got2 > MAX_DOWNLOAD_BYTES) {
                                dropPart(ctx, url)
                                return DlResult(false, "文件超过 100MB 上限(got=$got2 stage=body cause=size)", retryable = false, statusCode = code, got = got2, total = serverTotal, stage = "body")
                            }
                            out.write(buf, 0, n)
                        }
                    }
                }
            } catch (e: SocketException) {
                // 连接中断：保留 part 文件与元信息，下次同 URL 走 Range 从已落盘字节续传
                val sz = runCatching { partFile.length() }.getOrDefault(0L)
                val tot = if (serverTotal > 0) serverTotal else "?"
                // The meta file records the part file's real length, not the running counter, so
                // the next Range starts exactly where the disk data ends.
                writePartMeta(metaFile, url, sz, serverTotal, resEtag, resLastMod)
                return DlResult(false, "下载被服务器中断(${e.message}) got=$sz/$tot stage=body cause=${dlCause(e)}，断点已保留, 再试会从 $sz 字节续传", retryable = true, statusCode = code, got = sz, total = serverTotal, stage = "body")
            } catch (e: IOException) {
                // 其他读写失败：同样保留断点
                val sz = runCatching { partFile.length() }.getOrDefault(0L)
                val tot = if (serverTotal > 0) serverTotal else "?"
                writePartMeta(metaFile, url, sz, serverTotal, resEtag, resLastMod)
                return DlResult(false, "下载读流失败(${e.message}) got=$sz/$tot stage=body cause=${dlCause(e)}，断点已保留, 再试会从 $sz 字节续传", retryable = true, statusCode = code, got = sz, total = serverTotal, stage = "body")
            }
            val partLen = runCatching { partFile.length() }.getOrDefault(0L)
            // An empty body is an error, so no zero-byte file is created in the workspace.
            if (partLen <= 0L) {
                // 没有任何正文：丢弃空 part，报错而不是写出空文件
                dropPart(ctx, url)
                return DlResult(false, "响应无内容(got=0, stage=body cause=empty)", retryable = false, statusCode = code, got = 0L, total = serverTotal, stage = "body")
            }
            // 已知总长而未下满：保留断点，下次续传
            if (serverTotal > 0 && partLen < serverTotal) {
                writePartMeta(metaFile, url, partLen, serverTotal, resEtag, resLastMod)
                return DlResult(false, "下载未完成(got=$partLen/$serverTotal stage=body cause=eof)，断点已保留, 再试会续传", retryable = true, statusCode = code, got = partLen, total = serverTotal, stage = "body")
            }

            // 整个 part 文件写入工作目录
            if (!workDirWriteFromFile(ctx, name, partFile, "下载")) {
                // When the copy fails, the meta file is rewritten so the downloaded bytes stay in
                // the cache.
                writePartMeta(metaFile, url, partLen, serverTotal, resEtag, resLastMod)
                return DlResult(false, "写入工作目录失败: $name (got=$partLen stage=write cause=disk)", retryable = false, statusCode = code, got = partLen, total = serverTotal, stage = "write")
            }
            dropPart(ctx, url)  // 写入工作目录成功才清断点

            val tot = if (serverTotal > 0) ", total=$serverTotal" else ""
            val resume = if (got > 0) ", 续传自 $got 字节" else ""
            return DlResult(true, "下载成功: ${WorkDir.displaySubPath("下载")}$name ($partLen 字节, http=$code$tot$resume)", retryable = false, statusCode = code, got = partLen, total = serverTotal, stage = "done")
        } catch (e: SocketException) {
            return DlResult(false, "下载被服务器中断(${e.message}) stage=body cause=${dlCause(e)}", retryable = true, statusCode = 0, got = 0L, total = 0L, stage = "body")
        } catch (e: Exception) {
            return DlResult(false, "${e.message ?: "未知错误"} cause=${dlCause(e)}", retryable = false, got = 0L, total = 0L)
        } finally {
            // This also runs on the redirect path, because continue passes through finally before
            // the next hop.
            resp.close()  // 每尝试关一次，不漏连接/句柄
        }
    }
    return DlResult(false, "重定向次数过多", retryable = false)
}

fun webSave(context: Context, arg: String): String {
    val obj = try { JSONObject(arg) } catch (_: Exception) { null }
    val urlIn = obj?.optString("url")?.takeIf { it.isNotBlank() } ?: arg.trim()
    val name = (obj?.optString("name") ?: "").trim()

    val bad = ssrfBlocked(urlIn)
    if (bad != null) return "错误: $bad"
    if (name.isNotEmpty() && name.contains('/')) return "错误: 保存文件名不能含路径分隔符, 只能填文件名"

    val extra = parseHeaders(obj)
    val hdrs = mergeHeaders(context, urlIn, extra)

    // 可重试的失败（中断、断点失效等）最多再试 1 次，其余结果一次即终
    var lastMsg = ""
    // A retryable failure on attempt 1 waits 800 ms and tries once more. Attempt 2 always ends the
    // loop, and only the last message is returned.
    for (attempt in 1..2) {
        val r = saveOnce(context, urlIn, name, hdrs)
        if (r.success) return r.msg
        lastMsg = r.msg
        if (!r.retryable || attempt != 1) break
        Log.w("Nyral", "web_download interrupted, retry #1")
        try {
            Thread.sleep(800)  // 极短退避
        } catch (_: InterruptedException) {}
    }
    return "错误: $lastMsg"
}
