/*
 * Packs the app's databases, shared preferences and files directory into one zip whose first entry
 * is a backup.json manifest, and writes that zip back over the same directories. backup flushes
 * the memory.db WAL first and builds the zip in a cache temp file. It then copies the zip to the
 * caller's stream either as is or as the magic, then salt and nonce, then AES-GCM ciphertext under
 * a PBKDF2 key. To restore, a caller checks archiveKind, runs decryptToFile on an encrypted
 * archive, and can then inspect manifestOf and findTooNewDb before restore overwrites the files.
 * restartApp relaunches the launcher activity and exits the process.
 */
package io.github.dalvatro.nyral

import android.content.Context
import java.io.BufferedOutputStream
import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile
import java.security.SecureRandom
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * 备份 / 恢复：把关键数据打成一个 zip（内含 backup.json 清单）。
 * - 备份：databases/ + shared_prefs/ + filesDir。
 * - 恢复：覆盖回 databases/、shared_prefs/ 与 filesDir。
 */
object BackupManager {

    /**
     * Result of backup and restore: a success flag plus a localized message taken from string
     * resources.
     */
    data class Report(val ok: Boolean, val message: String)

    private const val MANIFEST = "backup.json"
    // files/ 根目录下单个文件的大小上限（子目录里的文件不受此限制）
    private const val MAX_ROOT_FILE_BYTES = 2L * 1024 * 1024

    /** 先 WAL checkpoint，把 -wal 内容刷回主库文件。 */
    private fun checkpointDb(dbFile: File) {
        // A missing database means there is nothing to checkpoint. Open or query failures below
        // are swallowed, so the backup still runs and picks up the -wal file as it is, because
        // addTree copies it too.
        if (!dbFile.exists()) return
        try {
            val db = android.database.sqlite.SQLiteDatabase.openDatabase(
                dbFile.absolutePath, null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE
            )
            db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() }
            db.close()
        } catch (_: Exception) { /* 不影响备份流程 */ }
    }

    /**
     * Adds each regular file under root as zipPrefix/relative-path; directories get no entries of
     * their own. The size cap applies only to files directly in root. With a 2 MiB cap, a 3 MiB
     * files/big.bin is skipped, but a 3 MiB files/img/big.bin is kept.
     */
    private fun addTree(zos: ZipOutputStream, root: File, zipPrefix: String, maxFileBytes: Long) {
        if (!root.isDirectory) return
        root.walkTopDown().forEach { f ->
            if (!f.isFile) return@forEach
            // The relative path uses the platform separator, while zip names need '/'. restore
            // matches these names by prefixes such as "databases/".
            val rel = f.relativeTo(root).path.replace(File.separatorChar, '/')
            // 只有根目录下的文件按大小筛一道
            if (rel.contains('/') || f.length() <= maxFileBytes) {
                zos.putNextEntry(ZipEntry("$zipPrefix/$rel"))
                f.inputStream().use { it.copyTo(zos) }
                zos.closeEntry()
            }
        }
    }

    // 加密档：文件头 magic + salt + nonce，后接 AES-GCM 密文（PBKDF2 派生密钥）
    private const val MAGIC = "NYRBK1"
    private const val PBKDF2_ITERATIONS = 60000
    private const val KEY_BITS = 256
    private const val GCM_TAG_BITS = 128

    /**
     * PBKDF2-HMAC-SHA256 turns the password and salt into 256 bits that become the AES key. The
     * same password and salt always give the same key, which is how decryptToFile rebuilds it from
     * the stored salt.
     */
    private fun deriveKey(password: String, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, KEY_BITS)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return SecretKeySpec(factory.generateSecret(spec).encoded, "AES")
    }

    /** 检查 zip 里每个 db 的 user_version 是否高于设备现存同名 db → 返回第一个更新的文件名（null=都不更新或无法读取）。 */
    fun findTooNewDb(context: Context, zipFile: File): String? {
        // Returns null for a zip that cannot be opened, on any read error, and when no backup
        // database is newer.
        val dbDir = File(context.applicationInfo.dataDir, "databases")
        val zip = try { ZipFile(zipFile) } catch (_: Exception) { return null }
        return try {
            zip.use {
                val entries = it.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    val name = entry.name
                    // Compares only .db entries under databases/ that have a same-named local
                    // file. -wal/-shm entries and databases not yet on the device are skipped.
                    if (!name.startsWith("databases/") || !name.endsWith(".db")) continue
                    val localFile = File(dbDir, name.removePrefix("databases/"))
                    if (!localFile.exists()) continue
                    // SQLite stores user_version as a 4-byte big-endian integer at header offset
                    // 60, so only 64 bytes are read. The loop repeats because one read may return
                    // fewer bytes. A shorter entry leaves zeros in the buffer, which gives version
                    // 0.
                    val backupSchema = ByteArray(64)
                    it.getInputStream(entry).use { input ->
                        var read = 0
                        while (read < 64) {
                            val n = input.read(backupSchema, read, 64 - read)
                            if (n < 0) break
                            read += n
                        }
                    }
                    var backupSchemaVer = 0
                    // Builds the integer big-endian: bytes 00 00 00 05 give 5, and 00 00 01 00
                    // give 256.
                    for (i in 0..3) backupSchemaVer = (backupSchemaVer shl 8) or (backupSchema[60 + i].toInt() and 0xFF)

                    val localSchema = ByteArray(64)
                    // readFully throws when the local file is under 64 bytes, and the outer catch
                    // turns that into null.
                    RandomAccessFile(localFile, "r").use { raf -> raf.readFully(localSchema) }
                    var localSchemaVer = 0
                    for (i in 0..3) localSchemaVer = (localSchemaVer shl 8) or (localSchema[60 + i].toInt() and 0xFF)
                    // The first database whose backup version exceeds the local one is returned,
                    // without the databases/ prefix. Equal or lower versions pass: backup 4
                    // against local 3 returns, 3 against 3 does not.
                    if (backupSchemaVer > localSchemaVer) return name.removePrefix("databases/")
                }
                null
            }
        } catch (_: Exception) { null }
    }

    /** 备份写入目标流;若有恢复密码则整体 AES-GCM 加密。*/
    fun backup(context: Context, password: String?, out: OutputStream): Report {
        // Declared outside try so that finally deletes the temp zip on success and on any failure.
        var tmpZip: File? = null
        return try {
            val dataDir = context.applicationInfo.dataDir
            val dbDir = File(dataDir, "databases")

            // 备份前先 WAL checkpoint(把 memory.db-wal 里的数据刷到主库文件)
            checkpointDb(File(dbDir, "memory.db"))
            val tmp = File(context.cacheDir, "nyral_backup_tmp.zip")
            tmpZip = tmp
            tmp.delete()
            ZipOutputStream(BufferedOutputStream(tmp.outputStream())).use { zos ->
                val manifest = JSONObject()
                    .put("type", "nyral_backup").put("version", 1)
                    .put("ts", System.currentTimeMillis())
                // The manifest is written first; manifestOf later accepts only a type field equal
                // to "nyral_backup".
                zos.putNextEntry(ZipEntry(MANIFEST))
                zos.write(manifest.toString().toByteArray(Charsets.UTF_8)); zos.closeEntry()

                // Long.MAX_VALUE turns off the size filter for databases and prefs.
                addTree(zos, dbDir, "databases", Long.MAX_VALUE)    // 含 wal/shm 不遗漏
                addTree(zos, File(dataDir, "shared_prefs"), "shared_prefs", Long.MAX_VALUE)
                // filesDir 根目录文件限大小
                addTree(zos, context.filesDir, "files", MAX_ROOT_FILE_BYTES)
            }

            // 输出：无密码 → 直接拷贝 zip；有密码 → AES-GCM 加密
            if (password.isNullOrBlank()) {
                // A null or blank password such as "  " gives a plain zip, which archiveKind
                // recognises by its PK header.
                tmp.inputStream().use { it.copyTo(out) }
                out.flush()
            } else {
                // Each backup gets a fresh random salt and nonce, written in clear after the magic
                // so decryptToFile can rebuild the key and GCM parameters. The header is 6 + 16 +
                // 12 = 34 bytes.
                val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
                val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
                val key = deriveKey(password, salt)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, nonce))
                out.write(MAGIC.toByteArray(Charsets.ISO_8859_1))
                out.write(salt); out.write(nonce)
                // Closing the CipherOutputStream finishes the cipher, appends the 128-bit GCM tag,
                // and also closes out.
                javax.crypto.CipherOutputStream(out, cipher).use { cos ->
                    tmp.inputStream().use { it.copyTo(cos) }
                }
            }
            Report(true, context.getString(R.string.backup_ok))
        } catch (e: Exception) {
            // The exception message goes into the text; when it is null, the literal "null" is
            // shown.
            Report(false, context.getString(R.string.backup_failed, e.message ?: "null"))
        } finally {
            tmpZip?.delete()
        }
    }

    /** 解密备份文件到 zip；密码错误/文件损坏 → false。*/
    fun decryptToFile(raw: File, password: String, out: File): Boolean = try {
        // The whole archive is read into memory, and the plaintext is produced in a single
        // doFinal.
        val bytes = raw.readBytes()
        // At least one ciphertext byte must follow the 34-byte header. The magic is skipped here,
        // not compared.
        if (bytes.size <= MAGIC.length + 16 + 12) false else {
            val salt = bytes.copyOfRange(MAGIC.length, MAGIC.length + 16)
            val nonce = bytes.copyOfRange(MAGIC.length + 16, MAGIC.length + 28)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), GCMParameterSpec(GCM_TAG_BITS, nonce))
            // doFinal checks the GCM tag over every byte after the header. A wrong password or
            // altered data fails that check; the exception becomes false and out is never written.
            val plain = cipher.doFinal(bytes, MAGIC.length + 28, bytes.size - (MAGIC.length + 28))
            out.writeBytes(plain); true
        }
    } catch (_: Exception) { false }

    /** 按文件头判断档案类型。加密档的密码由调用方用 decryptToFile 解开。*/
    fun archiveKind(f: File): Int {
        // 0=zip(PK), 1=加密(NYRBK magic), -1=未知
        val head = ByteArray(6)
        // Files under 6 bytes make readFully throw and count as unknown (-1).
        try { RandomAccessFile(f, "r").use { it.readFully(head) } } catch (_: Exception) { return -1 }
        val magic = String(head, Charsets.ISO_8859_1)
        return when {
            magic == MAGIC -> 1
            // Only the first two bytes, "PK", are checked to identify a zip.
            head[0] == 'P'.code.toByte() && head[1] == 'K'.code.toByte() -> 0
            else -> -1
        }
    }

    fun manifestOf(zipFile: File): JSONObject? {
        val zip = try { ZipFile(zipFile) } catch (_: Exception) { return null }
        return try {
            zip.use {
                // A missing entry, unparseable JSON or a different type all give null.
                val entry = it.getEntry(MANIFEST) ?: return null
                val obj = JSONObject(it.getInputStream(entry).bufferedReader(Charsets.UTF_8).readText())
                if (obj.optString("type") == "nyral_backup") obj else null
            }
        } catch (_: Exception) { null }
    }

    /** 解析恢复条目 `root/relativeName` 的目标，并强制它必须落在 root 之内（Zip Slip 防护）。
     *  `..` 穿越 / 绝对路径逃逸 / 指向 root 本身 → SecurityException。 */
    internal fun resolveRestoreTarget(root: File, relativeName: String): File {
        // Rejects an empty name, an absolute path or any ".." segment before touching the
        // filesystem.
        if (relativeName.isEmpty() || File(relativeName).isAbsolute ||
            relativeName.split('/').any { it == ".." }
        ) throw SecurityException("备份条目路径越界: $relativeName")
        // Both paths are canonicalised, and the prefix gets a trailing separator so a sibling such
        // as databases2 never matches databases. With root /r and entry "a/b.txt" the target is
        // /r/a/b.txt, which is accepted; an entry "." resolves to /r itself and is rejected.
        val baseCanon = root.canonicalFile
        val target = File(baseCanon, relativeName).canonicalFile
        val prefix = baseCanon.path.let { if (it.endsWith(File.separator)) it else it + File.separator }
        if (target == baseCanon || !target.path.startsWith(prefix))
            throw SecurityException("备份条目路径越界: $relativeName")
        return target
    }

    /** 把备份 zip 覆盖回 databases/ + shared_prefs/ + files/。zipFile 应已是明文 zip（调用方先 decryptToFile）。*/
    fun restore(context: Context, zipFile: File): Report {
        return try {
            val dataDir = context.applicationInfo.dataDir
            ZipFile(zipFile).use { zip ->
                // 先全量校验每个条目的目标都在预期目录内，再统一写入
                val entries = ArrayList<Pair<ZipEntry, File>>()
                for (entry in zip.entries()) {
                    val name = entry.name
                    if (name == MANIFEST || entry.isDirectory) continue
                    if (name.endsWith("/")) continue
                    // Entries outside the three known prefixes are ignored.
                    val target = when {
                        name.startsWith("databases/") ->
                            resolveRestoreTarget(File(dataDir, "databases"), name.removePrefix("databases/"))
                        name.startsWith("shared_prefs/") ->
                            resolveRestoreTarget(File(dataDir, "shared_prefs"), name.removePrefix("shared_prefs/"))
                        name.startsWith("files/") ->
                            resolveRestoreTarget(context.filesDir, name.removePrefix("files/"))
                        else -> continue
                    }
                    entries.add(entry to target)
                }
                for ((entry, target) in entries) {
                    // Existing files are truncated and rewritten. Local files absent from the zip
                    // remain. A failure midway leaves the earlier entries already written.
                    target.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                }
            }
            Report(true, context.getString(R.string.restore_ok))
        } catch (e: Exception) {
            Report(false, context.getString(R.string.restore_failed, e.message ?: "null"))
        }
    }

    /** 进程级重启：拉起启动页后结束当前进程。 */
    fun restartApp(context: Context) {
        // 1. 以新任务栈启动入口 Activity
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.addFlags(
            android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
        )?.let { context.startActivity(it) }

        // 2. 结束当前进程
        Runtime.getRuntime().exit(0)
    }
}
