/*
 * Inline code in Markdown: the code text in monospace at 90% size on a rounded background of the
 * given colour. It replaces its range as one unit, so a code run never wraps inside itself.
 */
package io.github.dalvatro.nyral

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.style.ReplacementSpan

class RoundedCodeSpan(private val bgColor: Int, private val radiusPx: Int) : ReplacementSpan() {
    // Horizontal padding inside the background: the radius, but never under 3 px.
    private val padH = maxOf(radiusPx, 3)

    private fun codePaint(base: Paint): Paint = Paint(base).apply {
        typeface = Typeface.MONOSPACE
        textSize = base.textSize * 0.9f
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        if (fm != null) paint.getFontMetricsInt(fm)
        if (text == null) return 0
        return (codePaint(paint).measureText(text, start, end) + padH * 2).toInt()
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        if (text == null) return
        val cp = codePaint(paint)
        val w = cp.measureText(text, start, end) + padH * 2
        val fm = paint.fontMetrics
        // The background spans the text's ascent to descent around the baseline, not the whole
        // line, so extra line spacing does not make it taller.
        val rect = RectF(x, y + fm.ascent, x + w, y + fm.descent)
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bgColor }
        canvas.drawRoundRect(rect, radiusPx.toFloat(), radiusPx.toFloat(), bg)
        canvas.drawText(text, start, end, x + padH, y.toFloat(), cp)
    }
}
