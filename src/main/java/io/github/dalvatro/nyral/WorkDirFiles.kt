/*
 * The lookup and read side of the work folder (Download/Nyral_work on shared storage): names are
 * sanitized into one plain file name, files are found through the MediaStore Downloads collection
 * by relative path and display name (or read straight from disk when the app holds broad file
 * access), listed with their sizes, read, and exported to the user-visible Download/Nyral or
 * Pictures/Nyral folders. A name may carry sub folders ("下载/a.zip"); "." and ".." segments are
 * dropped so nothing leaves the work folder.
 */
package io.github.dalvatro.nyral

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.util.Locale

/** 凭据类文件：工具不列出、不读写。 */
private val SENSITIVE_NAMES = setOf(
    "site_auth.json", ".env", "id_rsa", "id_dsa", "id_ecdsa", "id_ed25519", "known_hosts",
    "authorized_keys", ".netrc", ".git-credentials", "credentials", "credentials.json",
)
private val SENSITIVE_EXTS = setOf("pem", "key", "p12", "pfx", "jks", "keystore", "bks", "ppk", "kdbx")

/** 工作目录内文件的 MediaStore Uri；name 可带子目录。 */
fun workDirPublicUri(context: Context, name: String): Uri? {
    val (sub, file) = splitName(name) ?: return null
    return findAny(context, file, sub)
}

/** 净化成单个文件名：去路径、控制符与非法字符、两端空白与结尾的点；全无则 "". */
fun workDirSanitize(name: String): String {
    val base = name.replace('\\', '/').substringAfterLast('/')
    val cleaned = base.map { c -> if (c.code < 0x20 || c in "\"*:<>?|") '_' else c }.joinToString("")
    return cleaned.trim().trimEnd('.').trim().take(120)
}

fun workDirIsSensitiveName(name: String): Boolean {
    val n = name.replace('\\', '/').substringAfterLast('/').trim().lowercase(Locale.ROOT)
    if (n in SENSITIVE_NAMES || n.startsWith(".env.")) return true
    return n.substringAfterLast('.', "") in SENSITIVE_EXTS
}

/** 给模型看的目录清单。 */
fun workDirList(context: Context): String {
    val all = workDirEntries(context)
    if (all.isEmpty()) return "工作目录 ${WorkDir.displayPath} 为空"
    val sb = StringBuilder("工作目录 ${WorkDir.displayPath} 共 ${all.size} 个文件:\n")
    for (e in all) sb.append("  ").append(e.name).append("  (").append(e.size).append(" 字节)\n")
    return sb.toString().trimEnd()
}

/** 工作目录（含子目录）的文件与大小；子目录里的带相对路径。 */
fun workDirEntries(context: Context): List<WorkDir.Entry> {
    if (workDirFileReadable()) {
        val root = File(WorkDir.displayPath)
        if (root.isDirectory) {
            return root.walkTopDown().filter { it.isFile }
                .map { WorkDir.Entry(it.relativeTo(root).path, it.length()) }
                .sortedBy { it.name }.toList()
        }
    }
    val out = ArrayList<WorkDir.Entry>()
    val rootRel = WorkDir.RELATIVE + "/"
    try {
        context.contentResolver.query(
            workDirCollection(),
            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.SIZE),
            "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ? AND ${MediaStore.MediaColumns.IS_PENDING}=0",
            arrayOf("$rootRel%"), null,
        )?.use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: continue
                val sub = (c.getString(1) ?: rootRel).removePrefix(rootRel)
                out.add(WorkDir.Entry(sub + name, c.getLong(2)))
            }
        }
    } catch (_: Exception) {}
    return out.sortedBy { it.name }
}

fun workDirExists(context: Context, name: String): Boolean {
    val (sub, file) = splitName(name) ?: return false
    if (workDirFileReadable() && File(WorkDir.displaySubPath(sub), file).isFile) return true
    return findAny(context, file, sub) != null
}

/** 读出全部字节；找不到或读失败 null。 */
fun workDirRead(context: Context, name: String): ByteArray? {
    val (sub, file) = splitName(name) ?: return null
    if (workDirFileReadable()) {
        val f = File(WorkDir.displaySubPath(sub), file)
        if (f.isFile) return try { f.readBytes() } catch (_: Exception) { null }
    }
    val uri = findAny(context, file, sub) ?: return null
    return try { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } } catch (_: Exception) { null }
}

/** 导出到用户可见目录（图片进 Pictures/Nyral，其余进 Download/Nyral），返回显示路径；失败 null。 */
fun workDirExport(context: Context, name: String, bytes: ByteArray): String? {
    val safe = workDirSanitize(name).ifEmpty { return null }
    val mime = workDirMimeFor(safe)
    val rel = if (mime.startsWith("image/")) WorkDir.EXPORT_IMG_REL else WorkDir.EXPORT_FILE_REL
    val uri = workDirExportUri(context, safe, mime, rel) { it.write(bytes) } ?: return null
    val actual = try {
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    } catch (_: Exception) { null }
    return "/storage/emulated/0/$rel/${actual ?: safe}"
}

/** 新建公共目录条目（图片进图库，其余进 Downloads）并写入内容，返回其 Uri；失败时删掉半成品，返回 null。 */
fun workDirExportUri(context: Context, safe: String, mime: String, rel: String, write: (java.io.OutputStream) -> Unit): Uri? {
    val collection = if (mime.startsWith("image/")) MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) else workDirCollection()
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, safe)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        put(MediaStore.MediaColumns.RELATIVE_PATH, rel)
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val uri = try { resolver.insert(collection, values) } catch (_: Exception) { null } ?: return null
    return try {
        val out = resolver.openOutputStream(uri) ?: throw IllegalStateException("no output")
        out.use(write)
        resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        uri
    } catch (_: Exception) {
        // A half-written row would otherwise stay pending.
        try { resolver.delete(uri, null, null) } catch (_: Exception) {}
        null
    }
}

/** 按显示名精确查找（subDir 同 WorkDir.relPath 的约定）。 */
fun workDirFindUri(context: Context, safe: String, subDir: String = ""): Uri? {
    if (safe.isEmpty()) return null
    return try {
        context.contentResolver.query(
            workDirCollection(), arrayOf(MediaStore.MediaColumns._ID),
            "${MediaStore.MediaColumns.RELATIVE_PATH}=? AND ${MediaStore.MediaColumns.DISPLAY_NAME}=?",
            arrayOf(WorkDir.relPath(subDir) + "/", safe), "${MediaStore.MediaColumns.DATE_MODIFIED} DESC",
        )?.use { c -> if (c.moveToFirst()) ContentUris.withAppendedId(workDirCollection(), c.getLong(0)) else null }
    } catch (_: Exception) { null }
}

/** 同目录里规范化后等于 safe 的副本（"名 (2).ext"、误追加 .txt）；取最新的。 */
fun workDirFindFamilyUri(context: Context, safe: String, subDir: String = ""): Uri? {
    if (safe.isEmpty()) return null
    return try {
        context.contentResolver.query(
            workDirCollection(), arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME),
            "${MediaStore.MediaColumns.RELATIVE_PATH}=?", arrayOf(WorkDir.relPath(subDir) + "/"),
            "${MediaStore.MediaColumns.DATE_MODIFIED} DESC",
        )?.use { c ->
            while (c.moveToNext()) {
                val n = c.getString(1) ?: continue
                if (workDirSanitize(workDirNormalizeName(n)) == safe) return ContentUris.withAppendedId(workDirCollection(), c.getLong(0))
            }
            null
        }
    } catch (_: Exception) { null }
}

/** 能否直接按文件路径读写工作目录。 */
fun workDirFileReadable(): Boolean = try {
    if (Build.VERSION.SDK_INT >= 30) WorkDir.hasBroadFileAccess()
    else Environment.getExternalStorageDirectory().canRead()
} catch (_: Exception) { false }

/** 按扩展名给 MIME；认不出用 octet-stream（避免媒体库再追加扩展名）。 */
fun workDirMimeFor(name: String): String {
    val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
    if (ext.isEmpty()) return "application/octet-stream"
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
}

fun workDirCollection(): Uri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

/** 写入后媒体库若改了名（加了扩展名或副本号），改回 safe 并确保在目标子目录。 */
fun workDirRenameTo(resolver: ContentResolver, uri: Uri, safe: String, subDir: String = ""): Boolean {
    return try {
        val current = resolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: return false
        if (current == safe) return true
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, safe)
            put(MediaStore.MediaColumns.RELATIVE_PATH, WorkDir.relPath(subDir) + "/")
        }
        resolver.update(uri, values, null, null) > 0
    } catch (_: Exception) { false }
}

// "a/b/c.txt" → ("a/b", "c.txt")；子目录逐段净化并去掉 . 和 ..
private fun splitName(name: String): Pair<String, String>? {
    val parts = name.replace('\\', '/').split('/').map { it.trim() }.filter { it.isNotEmpty() && it != "." && it != ".." }
    if (parts.isEmpty()) return null
    val file = workDirSanitize(parts.last()).ifEmpty { return null }
    val sub = parts.dropLast(1).map { workDirSanitize(it) }.filter { it.isNotEmpty() }.joinToString("/")
    return sub to file
}

// 先按原名精确找，再按规范化名找副本
private fun findAny(context: Context, file: String, sub: String): Uri? =
    workDirFindUri(context, file, sub) ?: workDirFindFamilyUri(context, workDirSanitize(workDirNormalizeName(file)), sub)
