/*
 * Block quote in Markdown: a vertical bar widthPx wide in the given colour at the start of every
 * line, with gapPx between the bar and the text.
 */
package io.github.dalvatro.nyral

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.style.LeadingMarginSpan

class QuoteBarSpan(private val color: Int, private val widthPx: Int, private val gapPx: Int) : LeadingMarginSpan {

    override fun getLeadingMargin(first: Boolean): Int = widthPx + gapPx

    override fun drawLeadingMargin(
        c: Canvas, p: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int,
        text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout?,
    ) {
        val oldColor = p.color
        val oldStyle = p.style
        p.color = color
        p.style = Paint.Style.FILL
        val left = x.toFloat()
        val right = (x + dir * widthPx).toFloat()
        c.drawRect(minOf(left, right), top.toFloat(), maxOf(left, right), bottom.toFloat(), p)
        p.color = oldColor
        p.style = oldStyle
    }
}
