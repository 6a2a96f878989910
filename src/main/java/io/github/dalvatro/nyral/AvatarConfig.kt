/*
 * Locates the two custom avatar images (the assistant's and the user's) under filesDir and turns
 * one into a round drawable of a given size. avatarStamp changes whenever either file is written
 * or removed, so screens can compare it with the value they last drew to decide whether to
 * refresh. Round bitmaps are cached by path, stamp and size.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.LruCache
import java.io.File

/** 自定义头像文件与圆形头像绘制。 */
object AvatarConfig {
    @Volatile
    private var app: Context? = null

    private val cache = LruCache<String, Bitmap>(8)

    fun init(ctx: Context) {
        app = ctx.applicationContext
    }

    /** Before init the path is relative and names no existing file. */
    private fun dir(): File = File(app?.filesDir, "avatar")

    fun aiAvatarFile(): File = File(dir(), "ai.png")

    fun userAvatarFile(): File = File(dir(), "user.png")

    /** 两个头像文件的修改时间与大小之和；任一文件被写入或删除都会变化。 */
    fun avatarStamp(): Long {
        val a = aiAvatarFile()
        val u = userAvatarFile()
        return a.lastModified() + a.length() + 31L * (u.lastModified() + u.length())
    }

    /** 文件不存在或无法解码时返回 null，调用方改画字母头像。 */
    fun avatarDrawable(file: File, size: Int): Drawable? {
        val ctx = app ?: return null
        if (!file.isFile || size <= 0) return null
        val key = "${file.path}|${file.lastModified()}|${file.length()}|$size"
        val bmp = cache.get(key) ?: (roundBitmap(file, size)?.also { cache.put(key, it) } ?: return null)
        return BitmapDrawable(ctx.resources, bmp)
    }

    /** Decodes at most about twice the target size, then centre-crops it into a circle. */
    private fun roundBitmap(file: File, size: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= size * 2) sample *= 2
        val src = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val side = minOf(src.width, src.height)
        val scale = size.toFloat() / side
        val m = Matrix().apply {
            setScale(scale, scale)
            postTranslate(-(src.width - side) / 2f * scale, -(src.height - side) / 2f * scale)
        }
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            shader = BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply { setLocalMatrix(m) }
        }
        Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return out
    }
}
