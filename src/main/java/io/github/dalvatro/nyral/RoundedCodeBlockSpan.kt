/*
 * Fenced and indented code blocks in Markdown: the theme's code-block text style, a leading
 * margin, and the block's background drawn as one rounded box (top corners on its first line,
 * bottom corners on its last). The first and last lines get a little extra height so the text
 * keeps clear of the rounded edge.
 */
package io.github.dalvatro.nyral

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.Layout
import android.text.Spanned
import android.text.TextPaint
import android.text.style.LeadingMarginSpan
import android.text.style.LineHeightSpan
import android.text.style.MetricAffectingSpan
import io.noties.markwon.core.MarkwonTheme

class RoundedCodeBlockSpan(private val theme: MarkwonTheme, density: Float) :
    MetricAffectingSpan(), LeadingMarginSpan, LineHeightSpan {

    private val radius = 8f * density
    private val padV = (6 * density).toInt()
    private val rect = RectF()
    private val path = Path()
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun updateMeasureState(textPaint: TextPaint) = theme.applyCodeBlockTextStyle(textPaint)

    override fun updateDrawState(tp: TextPaint) = theme.applyCodeBlockTextStyle(tp)

    override fun getLeadingMargin(first: Boolean): Int = theme.codeBlockMargin

    override fun chooseHeight(text: CharSequence, start: Int, end: Int, spanstartv: Int, lineHeight: Int, fm: Paint.FontMetricsInt) {
        val sp = text as? Spanned ?: return
        if (start <= sp.getSpanStart(this)) { fm.ascent -= padV; fm.top -= padV }
        if (end >= sp.getSpanEnd(this)) { fm.descent += padV; fm.bottom += padV }
    }

    override fun drawLeadingMargin(
        c: Canvas, p: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int,
        text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout?,
    ) {
        val sp = text as? Spanned ?: return
        val isFirst = start <= sp.getSpanStart(this)
        val isLast = end >= sp.getSpanEnd(this)
        val width = layout?.width ?: c.width
        val left: Float
        val right: Float
        if (dir > 0) { left = x.toFloat(); right = (x + width).toFloat() } else { left = (x - width).toFloat(); right = x.toFloat() }
        rect.set(left, top.toFloat(), right, bottom.toFloat())
        val tr = if (isFirst) radius else 0f
        val br = if (isLast) radius else 0f
        path.reset()
        path.addRoundRect(rect, floatArrayOf(tr, tr, tr, tr, br, br, br, br), Path.Direction.CW)
        bgPaint.color = theme.getCodeBlockBackgroundColor(p)
        c.drawPath(path, bgPaint)
    }
}
