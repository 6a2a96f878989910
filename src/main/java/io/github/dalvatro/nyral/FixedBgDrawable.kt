/*
 * The chat's custom background picture. The bitmap is scaled to cover the largest size the
 * drawable has been given and anchored to its top centre, so a temporary shrink of the bounds
 * crops the picture instead of rescaling it. A wash of the page colour (0..100 percent opacity)
 * is laid over it so text on top stays readable.
 */
package io.github.dalvatro.nyral

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

class FixedBgDrawable(private val bmp: Bitmap, private val wash: Int) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val washPaint = Paint()
    private val matrix = Matrix()
    private var refW = 0
    private var refH = 0

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // Only growth changes the reference size.
        if (bounds.width() > refW || bounds.height() > refH) {
            refW = maxOf(refW, bounds.width())
            refH = maxOf(refH, bounds.height())
        }
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.isEmpty || bmp.isRecycled || bmp.width <= 0 || bmp.height <= 0) return
        val s = maxOf(refW.toFloat() / bmp.width, refH.toFloat() / bmp.height)
        val dx = b.left + (b.width() - bmp.width * s) / 2f
        matrix.reset()
        matrix.setScale(s, s)
        matrix.postTranslate(dx, b.top.toFloat())
        canvas.save()
        canvas.clipRect(b)
        canvas.drawBitmap(bmp, matrix, paint)
        canvas.restore()
        val a = wash.coerceIn(0, 100) * 255 / 100
        if (a > 0) {
            washPaint.color = (a shl 24) or (Ui.BG and 0x00FFFFFF)
            canvas.drawRect(b, washPaint)
        }
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }

    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
