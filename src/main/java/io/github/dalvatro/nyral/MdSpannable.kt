/*
 * Turns MdToSpans output into styled text, and holds the settings that styling shares with the
 * chat's Markwon spans: heading, link and quote-bar colours (set by Ui.applyTheme), the screen
 * density, the width a table or rule may take, the loader and width for knowledge-base images,
 * and the opener that att:// links call. The settings are plain shared state; KnowledgeEntry
 * sets density and the image loader before each render.
 */
package io.github.dalvatro.nyral

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.RelativeSizeSpan
import android.text.style.ReplacementSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.URLSpan

object MdSpannable {
    @Volatile var headingColor: Int = 0xFF1F2329.toInt()
    @Volatile var linkColor: Int = 0xFF3B82F6.toInt()
    @Volatile var quoteBarColor: Int = 0x598A8F99
    @Volatile var density: Float = Resources.getSystem().displayMetrics.density
    /** Width a table or a rule may take, in px; 0 or less falls back to 240dp. */
    @Volatile var tableMaxWidth: Int = 0
    @Volatile var kbImageLoader: ((String) -> Bitmap?)? = null
    /** Widest a knowledge-base image is shown, in px; 0 or less falls back to 240dp. */
    @Volatile var kbImageMaxWidth: Int = 0
    @Volatile var attLinkOpener: ((String) -> Unit)? = null

    private val HEADING_SIZES = floatArrayOf(1.5f, 1.35f, 1.2f, 1.1f, 1.05f, 1.0f)

    fun toSpannable(md: MdSpans): CharSequence {
        val sb = SpannableStringBuilder(md.displayText)
        val d = density
        val flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        for (s in md.spans) {
            val start = s.start.coerceIn(0, sb.length)
            val end = s.end.coerceIn(start, sb.length)
            if (end <= start) continue
            when (s.type) {
                MdSpanType.BOLD -> sb.setSpan(StyleSpan(Typeface.BOLD), start, end, flags)
                MdSpanType.ITALIC -> sb.setSpan(StyleSpan(Typeface.ITALIC), start, end, flags)
                MdSpanType.STRIKE -> sb.setSpan(StrikethroughSpan(), start, end, flags)
                MdSpanType.CODE -> sb.setSpan(RoundedCodeSpan(Ui.SURFACE, (4 * d).toInt()), start, end, flags)
                MdSpanType.CODE_BLOCK -> {
                    sb.setSpan(TypefaceSpan("monospace"), start, end, flags)
                    sb.setSpan(RelativeSizeSpan(0.9f), start, end, flags)
                    sb.setSpan(BackgroundColorSpan(Ui.SURFACE), start, end, flags)
                    sb.setSpan(LeadingMarginSpan.Standard((8 * d).toInt()), start, end, flags)
                }
                MdSpanType.HEADING -> {
                    val level = (s.extra?.toIntOrNull() ?: 1).coerceIn(1, 6)
                    sb.setSpan(StyleSpan(Typeface.BOLD), start, end, flags)
                    sb.setSpan(RelativeSizeSpan(HEADING_SIZES[level - 1]), start, end, flags)
                    sb.setSpan(ForegroundColorSpan(headingColor), start, end, flags)
                }
                MdSpanType.QUOTE -> {
                    sb.setSpan(QuoteBarSpan(quoteBarColor, (4 * d).toInt(), (12 * d).toInt()), start, end, flags)
                    sb.setSpan(ForegroundColorSpan(Ui.SUB), start, end, flags)
                }
                MdSpanType.BULLET -> sb.setSpan(
                    LevelBulletSpan((8 * d).toInt(), s.extra?.toIntOrNull() ?: 0, Ui.TEXT, (2.5f * d).toInt().coerceAtLeast(2)),
                    start, end, flags)
                MdSpanType.LINK -> sb.setSpan(ColoredUrlSpan(s.extra ?: ""), start, end, flags)
                MdSpanType.ATT_LINK -> sb.setSpan(AttLinkSpan(s.extra ?: ""), start, end, flags)
                MdSpanType.HR -> sb.setSpan(HrSpan(d), start, end, flags)
                MdSpanType.TABLE -> sb.setSpan(TableSpan(parseRows(s.extra ?: ""), d), start, end, flags)
                MdSpanType.IMAGE -> {
                    val bmp = s.extra?.let { path -> runCatching { kbImageLoader?.invoke(path) }.getOrNull() }
                    if (bmp != null) {
                        val maxW = if (kbImageMaxWidth > 0) kbImageMaxWidth else (240 * d).toInt()
                        val scale = minOf(1f, maxW.toFloat() / bmp.width)
                        val drawable = BitmapDrawable(Resources.getSystem(), bmp)
                        drawable.setBounds(0, 0, (bmp.width * scale).toInt().coerceAtLeast(1), (bmp.height * scale).toInt().coerceAtLeast(1))
                        sb.setSpan(BubbleImageSpan(drawable), start, end, flags)
                    } else {
                        // Without the picture the alt text stays, in the muted colour and italic.
                        sb.setSpan(StyleSpan(Typeface.ITALIC), start, end, flags)
                        sb.setSpan(ForegroundColorSpan(Ui.SUB), start, end, flags)
                    }
                }
            }
        }
        return sb
    }

    /** Splits table source rows into trimmed cells; the outer pipes are optional. */
    private fun parseRows(src: String): List<List<String>> = src.split('\n').filter { it.isNotBlank() }.map { row ->
        row.trim().removePrefix("|").removeSuffix("|").split('|').map { it.trim().replace("**", "").replace("`", "") }
    }

    private class ColoredUrlSpan(url: String) : URLSpan(url) {
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = linkColor
        }
    }

    /**
     * Draws a whole table on its placeholder: a header row in bold on the surface colour, grid
     * lines in the stroke colour, and every cell wrapped to its column. Columns get their natural
     * width, shrunk in proportion when the table would be wider than tableMaxWidth.
     */
    private class TableSpan(private val rows: List<List<String>>, private val d: Float) : ReplacementSpan() {
        private val padH = 8 * d
        private val padV = 6 * d
        private var cols = IntArray(0)
        private var layouts: List<List<StaticLayout>> = emptyList()
        private var rowHeights = IntArray(0)
        private var measuredSize = -1f

        private fun measure(base: Paint) {
            if (measuredSize == base.textSize) return
            measuredSize = base.textSize
            val n = rows.maxOfOrNull { it.size } ?: 0
            val tp = TextPaint(base).apply { textSize = base.textSize * 0.92f }
            val bold = TextPaint(tp).apply { typeface = Typeface.create(base.typeface, Typeface.BOLD) }
            val natural = IntArray(n)
            rows.forEachIndexed { r, row ->
                for (c in 0 until n) {
                    val p = if (r == 0) bold else tp
                    natural[c] = maxOf(natural[c], (p.measureText(row.getOrElse(c) { "" }) + 2 * padH).toInt() + 1)
                }
            }
            val maxW = if (tableMaxWidth > 0) tableMaxWidth else (240 * d).toInt()
            val total = natural.sum()
            cols = if (total > maxW && total > 0) IntArray(n) { (natural[it].toLong() * maxW / total).toInt().coerceAtLeast((2 * padH).toInt() + 8) } else natural
            layouts = rows.mapIndexed { r, row ->
                (0 until n).map { c ->
                    val text = row.getOrElse(c) { "" }
                    val w = (cols[c] - 2 * padH).toInt().coerceAtLeast(1)
                    StaticLayout.Builder.obtain(text, 0, text.length, if (r == 0) bold else tp, w)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).build()
                }
            }
            rowHeights = IntArray(rows.size) { r -> ((layouts[r].maxOfOrNull { it.height } ?: 0) + 2 * padV).toInt() }
        }

        override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
            measure(paint)
            if (fm != null) {
                val h = rowHeights.sum()
                fm.ascent = -h
                fm.top = -h
                fm.descent = 0
                fm.bottom = 0
            }
            return cols.sum() + 1
        }

        override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
            measure(paint)
            val width = cols.sum().toFloat()
            val height = rowHeights.sum().toFloat()
            val top0 = y - height
            val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.SURFACE }
            if (rowHeights.isNotEmpty()) canvas.drawRect(x, top0, x + width, top0 + rowHeights[0], fill)
            val line = Paint().apply { color = Ui.STROKE; strokeWidth = maxOf(1f, d * 0.5f) }
            var yy = top0
            for (r in rows.indices) {
                var xx = x
                for (c in cols.indices) {
                    val l = layouts[r][c]
                    l.paint.color = paint.color
                    canvas.save()
                    canvas.translate(xx + padH, yy + padV)
                    l.draw(canvas)
                    canvas.restore()
                    xx += cols[c]
                }
                canvas.drawLine(x, yy, x + width, yy, line)
                yy += rowHeights[r]
            }
            canvas.drawLine(x, yy, x + width, yy, line)
            var xx = x
            canvas.drawLine(xx, top0, xx, top0 + height, line)
            for (w in cols) { xx += w; canvas.drawLine(xx, top0, xx, top0 + height, line) }
        }
    }
}
