/*
 * Draws a small rounded badge with a short label (such as "PDF" or "TXT") on one placeholder
 * character of a file card. The pill is tinted from the text colour and its label is bold and
 * 11sp-sized in dp terms.
 */
package io.github.dalvatro.nyral

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.style.ReplacementSpan

class BadgeSpan(private val label: String, private val density: Float) : ReplacementSpan() {
    private val padH = 7f * density
    private val height = 20f * density
    private val labelSize = 11f * density
    private val minWidth = 34f * density

    private fun labelPaint(base: Paint): Paint = Paint(base).apply {
        isAntiAlias = true
        textSize = labelSize
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        style = Paint.Style.FILL
    }

    private fun pillWidth(p: Paint): Float = maxOf(minWidth, p.measureText(label) + padH * 2)

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        if (fm != null) {
            val pfm = paint.fontMetricsInt
            val textH = pfm.descent - pfm.ascent
            if (height > textH) {
                val extra = (height - textH).toInt()
                fm.ascent = pfm.ascent - extra / 2
                fm.descent = pfm.descent + (extra - extra / 2)
                fm.top = fm.ascent
                fm.bottom = fm.descent
            }
        }
        return pillWidth(labelPaint(paint)).toInt()
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val lp = labelPaint(paint)
        val w = pillWidth(lp)
        val cy = (top + bottom) / 2f
        val rect = RectF(x, cy - height / 2f, x + w, cy + height / 2f)
        val base = paint.color
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The pill is the text colour at about 18% opacity.
            color = Color.argb(46, Color.red(base), Color.green(base), Color.blue(base))
        }
        canvas.drawRoundRect(rect, 6f * density, 6f * density, fill)
        lp.color = base
        val fm = lp.fontMetrics
        val baseline = cy - (fm.ascent + fm.descent) / 2f
        canvas.drawText(label, x + (w - lp.measureText(label)) / 2f, baseline, lp)
    }
}
