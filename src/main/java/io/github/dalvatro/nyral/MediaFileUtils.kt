/*
 * Byte-level helpers for picked media: a bounded read through the content resolver, a JPEG
 * re-encode with the long side capped (EXIF rotation applied), and the MP4 that a Motion Photo
 * carries after its still image, copied out to a cache file.
 */
package io.github.dalvatro.nyral

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/** 附件字节工具：限长读取、图片压缩、动态照片拆视频。 */
object MediaFileUtils {
    /**
     * Quality on the 0–100 scale that Bitmap.compress takes; compressImage always writes JPEG at
     * this level.
     */
    private const val JPEG_QUALITY = 85
    /**
     * 64 MiB (67,108,864 bytes), passed to readAll, so a Motion Photo larger than this yields no
     * video at all.
     */
    private const val MOTION_MAX_BYTES = 64 * 1024 * 1024

    /** 最多读 maxBytes；超出或打不开返回 null。 */
    fun readAll(cr: ContentResolver, uri: Uri, maxBytes: Int): ByteArray? {
        // A null stream gives null; an exception thrown while opening is not caught here, so
        // callers such as motionVideoUriOf must catch it.
        val input = cr.openInputStream(uri) ?: return null
        input.use {
            val out = ByteArrayOutputStream()
            val buf = ByteArray(64 * 1024)
            // The running total is a Long so the sum cannot wrap before it is compared with
            // maxBytes; with maxBytes 100,000, chunks of 65,536 and 34,464 are accepted, and one
            // more byte makes the result null.
            var total = 0L
            while (true) {
                val n = it.read(buf)
                if (n < 0) break
                total += n
                if (total > maxBytes) return null
                out.write(buf, 0, n)
            }
            // Returning inside use still closes the stream.
            return out.toByteArray()
        }
    }

    /** 解码→按 EXIF 转正→长边 ≤ maxSide→JPEG；解不出抛 IOException。 */
    fun compressImage(cr: ContentResolver, uri: Uri, maxSide: Int): ByteArray {
        // The first pass reads only the dimensions, so no pixels are allocated for a possibly huge
        // image.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // If the stream cannot be opened, nothing is decoded and the bounds stay non-positive,
        // which the next check turns into an IOException.
        cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val longSide = maxOf(bounds.outWidth, bounds.outHeight)
        if (longSide <= 0) throw IOException("图片无法解码")
        var sample = 1
        // Picks the largest power of two that keeps the decoded long side at or above maxSide;
        // longSide 4000 and maxSide 1280 give sample 2 (4000/4 = 1000 would fall below), so the
        // decode is about 2000 px long.
        while (longSide / (sample * 2) >= maxSide) sample *= 2
        var bmp = cr.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw IOException("图片无法解码")
        // Measured on the decoded bitmap; continuing the example, 1280/2000 = 0.64. A scale of 1
        // or more is ignored, so small images are never enlarged.
        val scale = maxSide.toFloat() / maxOf(bmp.width, bmp.height)
        val m = Matrix()
        if (scale < 1f) m.postScale(scale, scale)
        // EXIF is read from a third, separate stream; any failure, or a missing stream, counts as
        // no rotation.
        val rot = try { cr.openInputStream(uri)?.use { exifDegrees(ExifInterface(it)) } ?: 0 } catch (_: Exception) { 0 }
        if (rot != 0) m.postRotate(rot.toFloat())
        // When there is neither scaling nor rotation, the bitmap is compressed as decoded, with no
        // extra copy.
        if (!m.isIdentity) {
            val t = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
            // createBitmap can hand back the same instance, and that one must not be recycled
            // because it is now bmp.
            if (t !== bmp) bmp.recycle()
            bmp = t
        }
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        // Frees the pixel memory right away instead of waiting for garbage collection.
        bmp.recycle()
        return out.toByteArray()
    }

    /**
     * 动态照片：静图之后拼着一段 MP4。先按 XMP 里声明的视频长度取尾部，否则找静图之后的 ftyp 盒；
     * 拆出的视频写到缓存目录（每次先清掉上一次的），返回 file Uri；没有则 null。
     */
    fun motionVideoUriOf(cr: ContentResolver, uri: Uri): Uri? {
        // A read failure, an unopenable Uri and a file over 64 MiB all end in null here.
        val bytes = try { readAll(cr, uri, MOTION_MAX_BYTES) } catch (_: Exception) { null } ?: return null
        // The length declared in XMP is tried first; the byte scan for an ftyp box is the
        // fallback.
        val start = xmpVideoStart(bytes) ?: scanFtyp(bytes) ?: return null
        val dir = File(System.getProperty("java.io.tmpdir") ?: return null, "motion")
        dir.mkdirs()
        // Each call deletes every earlier extracted file, so a Uri returned by a previous call no
        // longer has a file behind it.
        dir.listFiles()?.forEach { it.delete() }
        val f = File(dir, "motion_${System.currentTimeMillis()}.mp4")
        return try {
            // Copies everything from the video's ftyp box to the end of the photo file.
            f.outputStream().use { it.write(bytes, start, bytes.size - start) }
            // On a write failure the partial file is deleted and null is returned.
            Uri.fromFile(f)
        } catch (_: Exception) { f.delete(); null }
    }

    /**
     * Only the three pure rotations are mapped; mirrored or transposed orientations, and a missing
     * tag, give 0.
     */
    private fun exifDegrees(exif: ExifInterface): Int = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }

    // XMP：MicroVideoOffset（旧格式）或 MotionPhoto 容器里视频项的 Item:Length，都是从文件尾倒数的长度
    private fun xmpVideoStart(bytes: ByteArray): Int? {
        // Only the first 256 KiB are searched. ISO-8859-1 maps each byte to one char, so binary
        // data cannot break decoding.
        val head = String(bytes, 0, minOf(bytes.size, 256 * 1024), Charsets.ISO_8859_1)
        // The patterns accept Mime before Length or Length before Mime; [^>]*? keeps both
        // attributes inside the same tag.
        val len = Regex("MicroVideoOffset=\"(\\d+)\"").find(head)?.groupValues?.get(1)?.toIntOrNull()
            ?: Regex("Item:Mime=\"video/[^\"]*\"[^>]*?Item:Length=\"(\\d+)\"").find(head)?.groupValues?.get(1)?.toIntOrNull()
            ?: Regex("Item:Length=\"(\\d+)\"[^>]*?Item:Mime=\"video/").find(head)?.groupValues?.get(1)?.toIntOrNull()
            ?: return null
        // The length counts back from the end of the file: a size of 3,000,000 and a length of
        // 1,200,000 give start 1,800,000.
        val start = bytes.size - len
        // The offset is used only if a valid, non-HEIF ftyp box sits there; otherwise null lets
        // the byte scan run.
        return start.takeIf { len > 0 && it > 0 && isFtypAt(bytes, it) }
    }

    // 跳过文件自身开头的 ftyp（HEIC），找后面第一个像 MP4 的 ftyp 盒
    private fun scanFtyp(bytes: ByteArray): Int? {
        // Starting at 16 skips the file's own ftyp type field at bytes 4–7, which a HEIC photo
        // begins with.
        var i = 16
        while (i + 12 <= bytes.size) {
            if (bytes[i] == 'f'.code.toByte() && bytes[i + 1] == 't'.code.toByte() &&
                bytes[i + 2] == 'y'.code.toByte() && bytes[i + 3] == 'p'.code.toByte() && isFtypAt(bytes, i - 4)) return i - 4
            i++
        }
        return null
    }

    private fun isFtypAt(b: ByteArray, at: Int): Boolean {
        if (at < 0 || at + 12 > b.size) return false
        // Big-endian 32-bit box size taken from the first four bytes.
        val size = ((b[at].toInt() and 0xFF) shl 24) or ((b[at + 1].toInt() and 0xFF) shl 16) or
            ((b[at + 2].toInt() and 0xFF) shl 8) or (b[at + 3].toInt() and 0xFF)
        // Sizes outside 8–256 are rejected; 8 is the bare box header, and the upper bound filters
        // out random bytes that happen to spell ftyp.
        if (size < 8 || size > 256) return false
        if (String(b, at + 4, 4, Charsets.ISO_8859_1) != "ftyp") return false
        val brand = String(b, at + 8, 4, Charsets.ISO_8859_1)
        // The major brand decides: HEIF image brands are rejected so the still image's own
        // container is not taken as the video.
        return brand !in HEIF_BRANDS
    }

    /**
     * Major brands that mark a HEIF or AVIF image rather than an MP4 video.
     */
    private val HEIF_BRANDS = setOf("heic", "heix", "hevc", "hevx", "heim", "heis", "mif1", "msf1", "avif", "avis")
}
