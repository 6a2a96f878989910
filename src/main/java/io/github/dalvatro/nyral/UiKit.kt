/*
 * Small drawing and media helpers for chat bubbles: a rounded solid background in pixels,
 * rounded copies of bitmaps, a sampled and orientation-corrected decode of an image attachment
 * (with a small memory cache, since bubbles are rebound often), an audio file's duration and its
 * clock text, the width a file card gives its name, and the short type label on a file card.
 * UiVideo.kt holds the PDF and video half.
 */
package io.github.dalvatro.nyral

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.util.Log
import android.util.LruCache
import java.io.File
import java.util.Locale

/** 纯色圆角背景（半径为像素）。 */
fun rounded(radiusPx: Int, color: Int): GradientDrawable = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE
    cornerRadius = radiusPx.toFloat()
    setColor(color)
}

/**
 * Returns a new bitmap with the corners cut to radiusPx; 0 or less returns src itself. src is
 * never recycled here, the caller owns it.
 */
fun roundedBitmap(src: Bitmap, radiusPx: Int): Bitmap {
    if (radiusPx <= 0) return src
    val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        shader = BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    }
    val r = radiusPx.toFloat()
    Canvas(out).drawRoundRect(RectF(0f, 0f, src.width.toFloat(), src.height.toFloat()), r, r, paint)
    return out
}

// Decoded attachments keyed by path + modification time; sized by bytes (1/16 of the heap).
private val decodeCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 16).toInt()) {
    override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
}

/**
 * Decodes an image file sampled down so its long side stays near 420dp (at most 1600 px), and
 * turned upright by its EXIF orientation. null when the file is missing or not an image. The
 * result may be shared with later calls, so callers copy it before changing or recycling it.
 */
fun decodeAttachmentBitmap(f: File, density: Float): Bitmap? {
    if (!f.isFile) return null
    val key = f.absolutePath + "@" + f.lastModified()
    decodeCache.get(key)?.let { if (!it.isRecycled) return it }
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(f.absolutePath, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    val target = (420 * density).toInt().coerceIn(240, 1600)
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= target) sample *= 2
    val decoded = BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
    val upright = try { applyExifOrientation(f, decoded) } catch (e: Exception) {
        Log.w("UiKit", "EXIF 读取失败 ${f.name}: ${e.message}"); decoded
    }
    decodeCache.put(key, upright)
    return upright
}

private fun applyExifOrientation(f: File, bmp: Bitmap): Bitmap {
    val o = ExifInterface(f.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    val m = Matrix()
    when (o) {
        ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(270f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.postScale(-1f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.postScale(1f, -1f)
        ExifInterface.ORIENTATION_TRANSPOSE -> { m.postRotate(90f); m.postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_TRANSVERSE -> { m.postRotate(270f); m.postScale(-1f, 1f) }
        else -> return bmp
    }
    val out = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    if (out != bmp) bmp.recycle()
    return out
}

/** 音频时长（毫秒）；读不到返 0。 */
fun audioDurationMs(f: File): Long {
    val r = MediaMetadataRetriever()
    return try {
        r.setDataSource(f.absolutePath)
        r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
    } catch (_: Exception) {
        0L
    } finally {
        try { r.release() } catch (_: Exception) {}
    }
}

/** 时长文字：不足一小时 m:ss，否则 h:mm:ss；负数按 0。 */
fun fmtDuration(ms: Long): String {
    val total = (if (ms > 0) ms else 0L) / 1000L
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.ROOT, "%d:%02d", m, s)
}

/** 文件卡片里文件名的最大宽度（像素）：168sp。 */
fun fileCardNameMaxWidth(scaledDensity: Float): Int = (168 * scaledDensity).toInt()

/**
 * Short type label for a file card: the extension in upper case (up to 4 letters), else a label
 * from the mime type, else "FILE". For example "report.pdf" gives "PDF" and "notes" with
 * text/plain gives "TXT".
 */
fun badgeOf(mime: String, fileName: String): String {
    val ext = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
    if (ext.isNotEmpty() && ext.length <= 4 && ext.all { it.isLetterOrDigit() }) return ext.uppercase(Locale.ROOT)
    val m = mime.lowercase(Locale.ROOT)
    return when {
        m == "application/pdf" -> "PDF"
        m.contains("zip") || m.contains("compressed") || m.contains("x-7z") || m.contains("x-rar") || m.contains("x-tar") -> "ZIP"
        m.contains("wordprocessing") || m == "application/msword" -> "DOC"
        m.contains("spreadsheet") || m.contains("ms-excel") -> "XLS"
        m.contains("presentation") || m.contains("ms-powerpoint") -> "PPT"
        m == "application/json" -> "JSON"
        m.startsWith("text/") -> "TXT"
        m.startsWith("image/") -> "IMG"
        m.startsWith("video/") -> "VID"
        m.startsWith("audio/") -> "AUD"
        else -> "FILE"
    }
}
