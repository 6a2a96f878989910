/*
 * Defines the app's working folder under Download on shared storage and its named subfolders.
 * WorkDir is a single entry point: most calls pass straight to top-level workDir functions. It
 * also builds relative and display paths from RELATIVE and asks the media scanner to index the
 * folder.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.os.Looper
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object WorkDir {
    /**
     * A name with its size in bytes, as returned by entries.
     */
    data class Entry(val name: String, val size: Long)

    /**
     * Relative to the shared storage root; relPath, displayPath and rescan all build on this
     * value.
     */
    const val RELATIVE = "Download/Nyral_work"
    const val SUB_DIR_DOWNLOADS = "下载"
    const val SUB_DIR_LOG_MAIN = "日志/主日志"
    const val SUB_DIR_LOG_MEM = "日志/辅日志"
    const val SUB_DIR_SHOTS = "截图"
    const val SUB_DIR_FILES = "文件"

    const val EXPORT_FILE_REL = "Download/Nyral"
    const val EXPORT_IMG_REL = "Pictures/Nyral"

    val displayPath: String get() = "/storage/emulated/0/Download/Nyral_work/"
    /**
     * A blank subDir falls back to displayPath; otherwise the relPath result is wrapped, e.g.
     * "/a/b/" becomes "/storage/emulated/0/Download/Nyral_work/a/b/".
     */
    fun displaySubPath(subDir: String = ""): String = if (subDir.isBlank()) displayPath else "/storage/emulated/0/${relPath(subDir)}/"

    /**
     * True only when the all-files access grant is held; Environment.isExternalStorageManager
     * requires API 30.
     */
    fun hasBroadFileAccess(): Boolean = Environment.isExternalStorageManager()
    /**
     * Always null, whatever the context.
     */
    fun legacyFile(context: Context): File? = null
    fun publicUri(context: Context, name: String): Uri? = workDirPublicUri(context, name)

    /**
     * Only the ends are trimmed: relPath("/logs/") gives "Download/Nyral_work/logs", while inner
     * slashes stay.
     */
    fun relPath(subDir: String = ""): String = if (subDir.isBlank()) RELATIVE else "$RELATIVE/${subDir.trim('/')}"

    fun sanitize(name: String): String = workDirSanitize(name)
    fun normalizeName(raw: String): String = workDirNormalizeName(raw)
    fun isSensitiveName(name: String): Boolean = workDirIsSensitiveName(name)

    /**
     * Each call forwards unchanged, with the same arguments, to the matching top-level workDir
     * function.
     */
    fun list(context: Context): String = workDirList(context)
    fun entries(context: Context): List<Entry> = workDirEntries(context)
    fun exists(context: Context, name: String): Boolean = workDirExists(context, name)
    fun actualName(context: Context, name: String, subDir: String = ""): String? = workDirActualName(context, name, subDir)
    fun read(context: Context, name: String): ByteArray? = workDirRead(context, name)
    fun writeNamed(context: Context, name: String, bytes: ByteArray, subDir: String = ""): String? = workDirWriteNamed(context, name, bytes, subDir)
    fun write(context: Context, name: String, bytes: ByteArray, subDir: String = ""): Boolean = workDirWrite(context, name, bytes, subDir)
    fun export(context: Context, name: String, bytes: ByteArray): String? = workDirExport(context, name, bytes)

    // Asks the media scanner to index the work dir; only waits for the result off the main thread.
    @JvmOverloads fun rescan(context: Context, timeoutMs: Long = 4000): Boolean {
        val path = "/storage/emulated/0/$RELATIVE"; val latch = CountDownLatch(1); val ok = AtomicBoolean(false)
        // The callback sets ok only when the scanner returned a URI, but it releases the latch in
        // every case.
        try { MediaScannerConnection.scanFile(context, arrayOf(path), null) { _, uri -> if (uri != null) ok.set(true); latch.countDown() }
            // On the main thread it returns without waiting, so the result shows only a callback
            // that has already run. Elsewhere it waits at most timeoutMs and returns false if the
            // scan is still pending.
            if (Looper.myLooper() != Looper.getMainLooper()) latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: Exception) { latch.countDown() }
        return ok.get()
    }
}
