/*
 * Writes bytes or a copied file into the work directory under a normalized name, replacing an
 * existing entry in place when one is found. workDirWriteWith is the single path: it sanitizes the
 * name, looks up an existing MediaStore entry (exact, then after a rescan, then by family), and
 * either overwrites it with a cache backup or creates a new entry. Direct File writes go through a
 * temp file and rename. workDirActualName reads back the stored display name after a write.
 */
package io.github.dalvatro.nyral

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.OutputStream

/**
 * Lower-case entries; workDirNormalizeName lowercases the inner extension before checking
 * membership.
 */
private val KNOWN_TEXT_EXTS = setOf(
    "txt", "md", "markdown", "log", "csv",
    "json", "xml", "html", "htm", "css", "js", "mjs", "ts",
    "java", "kt", "kts", "c", "cpp", "cc", "h", "hpp",
    "sh", "bash", "zsh", "py", "rb", "php", "go", "rs", "sql",
    "yml", "yaml", "toml", "ini", "cfg", "conf", "env",
    "properties", "bat", "cmd", "ps1", "gradle", "lock",
)

// 查询工作目录内该文件在媒体库中的实际 displayName (含副本名 / 误追加扩展名兜底, 见 workDirFindUri / workDirFindFamilyUri).
// 找不到或查询失败返回 null.
fun workDirActualName(context: Context, name: String, subDir: String = ""): String? {
    // An empty result after normalizing and sanitizing means nothing can be looked up, so null is
    // returned without querying.
    val safe = workDirSanitize(workDirNormalizeName(name))
    if (safe.isEmpty()) return null
    val uri = workDirFindUri(context, safe, subDir)
        ?: workDirFindFamilyUri(context, safe, subDir)
        ?: return null
    // Any query failure, a null cursor or an empty cursor all give null; the cursor is closed by
    // use.
    return try {
        val cursor = context.contentResolver.query(
            uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null
        ) ?: return null
        cursor.use { if (it.moveToFirst()) it.getString(0) else null }
    } catch (e: Exception) { null }
}

// 媒体库因同名落盘的 " (N)" 副本后缀 + 误追加的宿主扩展 (".c.txt" 这类) → 还原本名.
// 例: "C源文档分析 (2).c.txt" → "C源文档分析.c". 规则保守: 仅 basename 是 [stem].[ext].txt 且
// ext 为已知文本类型才剥, 避免误伤 "notes.txt" 这种正常文件.
fun workDirNormalizeName(raw: String): String {
    // Worked examples: "report (2).md" becomes "report.md"; "a.kt.txt" becomes "a.kt"; "notes.txt"
    // is kept.
    var name = raw.trim()
    if (name.isEmpty()) return name
    // (N) 副本后缀: "name (2).ext" → "name.ext", "name (2).c.txt" → "name.c.txt"
    name = name.replace(Regex("""\s*\(\d+\)(?=\.[^.]+(?:\.txt)?$)""", RegexOption.IGNORE_CASE), "")
    // ".c.txt" 类误追加: stem 含 ".ext" 且文件以 ".txt" 结尾
    if (name.length > 4 && name.lowercase().endsWith(".txt")) {
        val body = name.substring(0, name.length - 4)        // "C源文档分析.c"
        // Uses the first dot, so "a.b.c.txt" gives the inner extension "b.c", which is not in the
        // set, and the name stays unchanged.
        val dot = body.indexOf('.')
        if (dot > 0) {
            val innerExt = body.substring(dot + 1).lowercase()
            if (innerExt in KNOWN_TEXT_EXTS) name = body
        }
    }
    return name
}

// 写入字节, 同名则就地覆盖 (见 workDirWriteWith).
fun workDirWrite(context: Context, name: String, bytes: ByteArray, subDir: String = ""): Boolean =
    workDirWriteWith(context, name, subDir) { out -> out.write(bytes) }

// 就地覆写文件真实路径: 先写同目录临时文件, 再 rename, 避免写入中断造成半文件.
private fun workDirWriteFile(file: File, writer: (java.io.OutputStream) -> Unit): Boolean {
    val dir = file.parentFile ?: return false
    // The temp file is created in the target's own directory, so renameTo moves it within one
    // directory instead of copying it across.
    val tmp = try { File.createTempFile(".workdir_", ".tmp", dir) } catch (e: Exception) { return false }
    try {
        tmp.outputStream().use(writer)
        if (tmp.renameTo(file)) return true
        return false
    } catch (e: Exception) {
        // 失败返回 false, 外层可继续 MediaStore 兜底.
        return false
    } finally {
        // Runs on every path. After a successful rename the temp path no longer exists, so this
        // only removes a leftover file after a failure.
        tmp.delete()
    }
}

// 从已有文件拷贝内容写入, 同名则就地覆盖 (见 workDirWriteWith).
fun workDirWriteFromFile(context: Context, name: String, src: File, subDir: String = ""): Boolean =
    workDirWriteWith(context, name, subDir) { out -> src.inputStream().use { it.copyTo(out) } }

// 写入并返回媒体库中的实际 displayName; 查不到时返回规范化后的文件名, 写入失败返回 null.
fun workDirWriteNamed(context: Context, name: String, bytes: ByteArray, subDir: String = ""): String? {
    // The name is normalized again here because workDirWrite stored the sanitized form, not the
    // caller's raw name.
    if (!workDirWrite(context, name, bytes, subDir)) return null
    val safe = workDirSanitize(workDirNormalizeName(name))
    return workDirActualName(context, safe, subDir) ?: safe
}

// 工作目录同名覆盖写回: 先按 displayname 定位已有文件 (找不到时重扫一次, 再按副本名 / 误追加扩展名兜底),
// 找到则备份后就地覆盖, 失败时从备份恢复; 找不到则优先直接写文件真实路径, 否则经 MediaStore 新建.
// 路径构造集中在 WorkDir 对象. subDir: 调用方逻辑子目录 (经 WorkDir.displaySubPath/relPath 折算, "" = 根).
private fun workDirWriteWith(
    context: Context,
    name: String,
    subDir: String,
    writer: (OutputStream) -> Unit,
): Boolean {
    val safe = workDirSanitize(workDirNormalizeName(name))
    if (safe.isEmpty()) return false
    val resolver = context.contentResolver
    // relPath feeds MediaStore RELATIVE_PATH, while displayPath is used as a filesystem directory
    // for direct File access.
    val relPath = WorkDir.relPath(subDir)
    val displayPath = WorkDir.displaySubPath(subDir)
    try {
        // Lookup order matters: exact name first, then a rescan and a retry, then the family
        // fallback. This way a plain match always wins over a copy-suffixed or double-extension
        // name.
        var uri = workDirFindUri(context, safe, subDir)
        if (uri == null) {
            WorkDir.rescan(context)
            uri = workDirFindUri(context, safe, subDir)
        }
        if (uri == null) {
            uri = workDirFindFamilyUri(context, safe, subDir)
        }
        if (uri == null) {
            if (workDirFileReadable()) {
                val file = File(displayPath, safe)
                // Only an existing on-disk file that MediaStore did not return is written
                // directly. If the rename fails, the code falls through and inserts a new entry
                // instead.
                if (file.isFile && workDirWriteFile(file, writer)) return true
            }
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, safe)
            values.put(MediaStore.MediaColumns.MIME_TYPE, workDirMimeFor(safe))
            // With the trailing "/" that Android adds and that the lookups query.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "$relPath/")
            // The entry is inserted as pending and cleared to 0 only after the writer finishes, so
            // a half-written item is not left visible.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1)
            val newUri = resolver.insert(workDirCollection(), values) ?: return false
            val opened = try {
                val out = resolver.openOutputStream(newUri)
                if (out != null) {
                    out.use(writer)
                    val done = ContentValues()
                    done.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(newUri, done, null, null)
                }
                out != null
            } catch (t: Throwable) {
                // 写入失败时删掉半成品条目
                try { resolver.delete(newUri, null, null) } catch (e: Throwable) {}
                // Rethrown after cleanup; the outer catch turns an Exception into false, but an
                // Error propagates.
                throw t
            }
            if (!opened) {
                resolver.delete(newUri, null, null)
                return false
            }
            workDirRenameTo(resolver, newUri, safe, subDir)
            return true
        }

        // MIME refresh is best effort; a failure here does not stop the overwrite.
        try {
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.MIME_TYPE, workDirMimeFor(safe))
            resolver.update(uri, values, null, null)
        } catch (e: Throwable) {}
        // A backup is required before opening with "wt", which truncates the existing content.
        val bak = workDirBackup(context, uri) ?: return false
        val opened = try {
            val out = resolver.openOutputStream(uri, "wt")
            out?.use(writer)
            out != null
        } catch (t: Throwable) {
            // The backup is deleted only when restore succeeds, so a failed restore leaves the
            // copy in the cache directory.
            if (workDirRestore(context, uri, bak)) bak.delete()
            throw t
        }
        if (!opened) {
            if (workDirRestore(context, uri, bak)) bak.delete()
            return false
        }
        bak.delete()
        workDirRenameTo(resolver, uri, safe, subDir)
        return true
    } catch (e: Exception) {
        return false
    }
}

// 备份原文: 复制到应用缓存临时文件, 用于异常中断时恢复.
private fun workDirBackup(context: Context, uri: Uri): File? {
    val bak = try {
        File.createTempFile("workdir_", ".bak", context.cacheDir)
    } catch (e: Exception) { return null }
    return try {
        val input = context.contentResolver.openInputStream(uri)
        // A null stream gives no content to back up, so the empty temp file is removed and the
        // overwrite is aborted.
        if (input == null) { bak.delete(); return null }
        input.use { inp -> bak.outputStream().use { inp.copyTo(it) } }
        bak
    } catch (e: Exception) { bak.delete(); null }
    catch (t: Throwable) { bak.delete(); throw t }
}

// 从临时文件恢复原文.
private fun workDirRestore(context: Context, uri: Uri, bak: File): Boolean {
    return try {
        val out = context.contentResolver
            .openOutputStream(uri, "wt") ?: return false
        out.use { bak.inputStream().use { input -> input.copyTo(out) } }
        true
    } catch (e: Exception) { false }
}
