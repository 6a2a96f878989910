/*
 * The private attachment library: one data file per key under filesDir/attachments, plus a
 * "<key>.meta" side file holding the JSON metadata. A key is a timestamp plus the sanitized
 * original name, so it is unique, keeps the extension and can stand in an att://key link. Data
 * and meta are replaced together through writeAttachmentAtomically.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.webkit.MimeTypeMap
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.URLConnection
import java.util.Locale

/** 私有附件库：key → 文件 + meta(JSON)。 */
object AttachmentStore {
    /**
     * Keys may never end in this suffix: sanitize appends "_" and cleanKey refuses them, so a data
     * file can never be mistaken for a meta side file.
     */
    internal const val META_EXT = ".meta"
    private const val MAX_NAME = 80
    /**
     * This holds keys handed out whose write has not finished, guarded by its own monitor, so
     * concurrent saves of the same name in the same millisecond get distinct keys.
     */
    private val reserved = HashSet<String>()

    internal fun dir(ctx: Context): File = File(ctx.filesDir, "attachments")

    /** 存字节，返回 key。 */
    fun save(ctx: Context, name: String, mime: String, bytes: ByteArray, metaJson: String): String =
        write(ctx, name, mime, metaJson) { it.write(bytes) }

    /** 存流，返回 key；失败抛异常。 */
    fun saveStream(ctx: Context, name: String, mime: String, input: InputStream, metaJson: String?): String =
        write(ctx, name, mime, metaJson) { input.copyTo(it) }

    /**
     * A malformed key or one with no data file gives null instead of an exception.
     */
    fun fileOf(ctx: Context, key: String): File? {
        val k = cleanKey(key) ?: return null
        return File(dir(ctx), k).takeIf { it.isFile }
    }

    /** meta 里的 mime 优先，否则按扩展名猜。 */
    fun mimeOf(ctx: Context, key: String): String {
        // Unreadable or invalid meta gives null here, so the extension guess is used instead.
        val fromMeta = try { metaOf(ctx, key)?.let { JSONObject(it).optString("mime", "") } } catch (_: Exception) { null }
        if (!fromMeta.isNullOrBlank()) return fromMeta
        // Keys keep the original extension through sanitize, so guessing from the key works.
        return guessMime(key.removePrefix("att://"))
    }

    /** meta 原文（JSON），无则 null。 */
    fun metaOf(ctx: Context, key: String): String? {
        val k = cleanKey(key) ?: return null
        val f = File(dir(ctx), k + META_EXT)
        return try { if (f.isFile) f.readText() else null } catch (_: Exception) { null }
    }

    internal fun guessMime(name: String): String {
        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        if (ext.isEmpty()) return "application/octet-stream"
        // MimeTypeMap is tried first, then URLConnection on a placeholder name with the same
        // extension; if both fail the result is octet-stream.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            ?: URLConnection.guessContentTypeFromName("x.$ext")
            ?: "application/octet-stream"
    }

    private fun write(ctx: Context, name: String, mime: String, metaJson: String?, body: (OutputStream) -> Unit): String {
        val d = dir(ctx)
        val key = reserveKey(d, name)
        try {
            // The caller's meta is kept as is. name, mime and createdAt are only filled in when
            // missing, so ArtifactStore's own values survive.
            val meta = (if (metaJson.isNullOrBlank()) JSONObject() else JSONObject(metaJson)).apply {
                if (optString("name", "").isBlank()) put("name", name)
                if (optString("mime", "").isBlank()) put("mime", mime)
                if (!has("createdAt")) put("createdAt", System.currentTimeMillis())
            }
            AttachmentStoreKt.writeAttachmentAtomically(File(d, key), File(d, key + META_EXT), meta.toString()) { out ->
                body(out as OutputStream)
            }
            return key
        } finally {
            // The reservation is dropped whether the write succeeded or threw; after a success the
            // file itself blocks reuse through exists().
            synchronized(reserved) { reserved.remove(key) }
        }
    }

    // 时间戳 + 净化后的原名；同毫秒同名时加序号，写完前先占位
    private fun reserveKey(d: File, name: String): String {
        val safe = sanitize(name)
        val base = System.currentTimeMillis().toString()
        synchronized(reserved) {
            var i = 0
            while (true) {
                // For name a.png in millisecond T this gives T_a.png, then T_1_a.png, T_2_a.png
                // while earlier ones are reserved or on disk.
                val k = if (i == 0) "${base}_$safe" else "${base}_${i}_$safe"
                if (k !in reserved && !File(d, k).exists()) { reserved.add(k); return k }
                i++
            }
        }
    }

    // 链接里不能出现的字符换成 _；过长时保留扩展名截断
    private fun sanitize(name: String): String {
        // Whitespace, control characters and link or path delimiters become '_', then leading and
        // trailing dots and underscores are stripped; an empty result becomes "file".
        var s = name.trim().map { c ->
            if (c.isWhitespace() || c.code < 0x20 || c in "/\\:*?\"<>|()[]#%") '_' else c
        }.joinToString("").trim('.', '_').ifEmpty { "file" }
        // For example, x.meta becomes x.meta_, so the data key cannot collide with another key's
        // meta file.
        if (s.endsWith(META_EXT)) s += "_"
        if (s.length > MAX_NAME) {
            val ext = s.substringAfterLast('.', "").take(12)
            // The extension is kept up to 12 chars. For a 100-char name ending .jpeg, this gives
            // the first 75 chars plus .jpeg, exactly 80.
            s = if (ext.isEmpty()) s.take(MAX_NAME) else s.take(MAX_NAME - ext.length - 1) + "." + ext
        }
        return s
    }

    // key 只能是目录里的一个文件名：去掉 att:// 前缀，拒绝路径与 meta 名
    private fun cleanKey(key: String): String? {
        val k = key.trim().removePrefix("att://")
        // Only a single plain file name inside the directory is accepted, so no key can reach
        // outside it or read a meta file as data.
        if (k.isEmpty() || k == "." || k == ".." || k.contains('/') || k.contains('\\') || k.endsWith(META_EXT)) return null
        return k
    }
}
