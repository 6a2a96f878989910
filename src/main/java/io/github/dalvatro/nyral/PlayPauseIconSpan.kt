/*
 * Draws an audio bubble's play or pause glyph on one placeholder character: a filled circle in
 * the text colour with a triangle (stopped) or two bars (playing) on it in a contrasting tone. The
 * span is sizePx square and centred on the line.
 */
package io.github.dalvatro.nyral

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.text.style.ReplacementSpan

class PlayPauseIconSpan(private val sizePx: Int, private val playing: Boolean) : ReplacementSpan() {

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        if (fm != null) {
            // Grows the line to the icon when the icon is taller than the text, centred on it.
            val pfm = paint.fontMetricsInt
            val textH = pfm.descent - pfm.ascent
            if (sizePx > textH) {
                val extra = sizePx - textH
                fm.ascent = pfm.ascent - extra / 2
                fm.descent = pfm.descent + (extra - extra / 2)
                fm.top = fm.ascent
                fm.bottom = fm.descent
            }
        }
        return sizePx
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val oldColor = paint.color
        val oldStyle = paint.style
        val r = sizePx / 2f
        val cx = x + r
        val cy = (top + bottom) / 2f
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.color = oldColor
        canvas.drawCircle(cx, cy, r, paint)
        // The glyph takes white on a dark disc and a dark grey on a light one.
        val light = Color.red(oldColor) * 299 + Color.green(oldColor) * 587 + Color.blue(oldColor) * 114 > 160_000
        paint.color = if (light) Color.rgb(40, 40, 48) else Color.WHITE
        val g = r * 0.42f
        if (playing) {
            val w = g * 0.55f
            canvas.drawRect(cx - g * 0.85f, cy - g, cx - g * 0.85f + w, cy + g, paint)
            canvas.drawRect(cx + g * 0.85f - w, cy - g, cx + g * 0.85f, cy + g, paint)
        } else {
            val p = Path()
            // The triangle is nudged right so it looks centred in the circle.
            p.moveTo(cx - g * 0.7f, cy - g)
            p.lineTo(cx - g * 0.7f, cy + g)
            p.lineTo(cx + g * 1.05f, cy)
            p.close()
            canvas.drawPath(p, paint)
        }
        paint.color = oldColor
        paint.style = oldStyle
    }
}
