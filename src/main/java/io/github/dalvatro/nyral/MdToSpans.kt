/*
 * A small Markdown reader for knowledge-base entries. parse turns the source into the text to
 * show plus a list of MdSpans over it, one line of source per line of text: fenced code blocks,
 * headings, block quotes, bullet and numbered lists, horizontal rules and GFM tables at block
 * level; code, images, links, bold, italic and strike-through inline. A rule or a table takes a
 * single placeholder character whose span says what to draw there. Anything it does not know
 * stays as plain text.
 */
package io.github.dalvatro.nyral

object MdToSpans {
    const val PLACEHOLDER = '\uFFFC'

    private val FENCE = Regex("^\\s{0,3}(```|~~~)")
    private val HEADING = Regex("^\\s{0,3}(#{1,6})\\s+(.*?)(\\s+#+)?\\s*$")
    private val HR = Regex("^\\s{0,3}([-*_])(\\s*\\1){2,}\\s*$")
    private val QUOTE = Regex("^\\s{0,3}>\\s?(.*)$")
    private val BULLET = Regex("^(\\s*)[-*+]\\s+(.*)$")
    private val ORDERED = Regex("^(\\s*)(\\d{1,9}[.)])\\s+(.*)$")
    private val TABLE_SEP = Regex("^\\s*\\|?\\s*:?-+:?\\s*(\\|\\s*:?-+:?\\s*)*\\|?\\s*$")
    private const val ESCAPABLE = "\\`*_{}[]()#+-.!|~>"

    fun parse(md: String): MdSpans {
        val out = StringBuilder()
        val spans = ArrayList<MdSpan>()
        val lines = md.replace("\r\n", "\n").replace('\r', '\n').split('\n')
        var i = 0
        // Starts true so leading blank lines are dropped; runs of blank lines become one.
        var lastBlank = true
        while (i < lines.size) {
            val line = lines[i]
            val fence = FENCE.find(line)
            if (fence != null) {
                val marker = fence.groupValues[1]
                val body = ArrayList<String>()
                i++
                while (i < lines.size && !lines[i].trimStart().startsWith(marker)) { body.add(lines[i]); i++ }
                i++ // the closing fence, or past the end when it is missing
                val start = out.length
                out.append(body.joinToString("\n"))
                if (out.length > start) spans.add(MdSpan(start, out.length, MdSpanType.CODE_BLOCK))
                out.append('\n')
                lastBlank = false
                continue
            }
            if (line.isBlank()) {
                if (!lastBlank) { out.append('\n'); lastBlank = true }
                i++
                continue
            }
            lastBlank = false
            if (line.contains('|') && i + 1 < lines.size && lines[i + 1].contains('-') && TABLE_SEP.matches(lines[i + 1])) {
                val rows = arrayListOf(line)
                i += 2
                while (i < lines.size && lines[i].isNotBlank() && lines[i].contains('|')) { rows.add(lines[i]); i++ }
                placeholder(out, spans, MdSpanType.TABLE, rows.joinToString("\n"))
                continue
            }
            if (HR.matches(line)) {
                placeholder(out, spans, MdSpanType.HR, null)
                i++
                continue
            }
            val h = HEADING.matchEntire(line)
            val q = if (h == null) QUOTE.matchEntire(line) else null
            val b = if (h == null && q == null) BULLET.matchEntire(line) else null
            val o = if (h == null && q == null && b == null) ORDERED.matchEntire(line) else null
            val start = out.length
            when {
                h != null -> {
                    inline(h.groupValues[2], out, spans)
                    spans.add(MdSpan(start, out.length, MdSpanType.HEADING, h.groupValues[1].length.toString()))
                }
                q != null -> {
                    inline(q.groupValues[1], out, spans)
                    spans.add(MdSpan(start, out.length, MdSpanType.QUOTE))
                }
                b != null -> {
                    inline(b.groupValues[2], out, spans)
                    spans.add(MdSpan(start, out.length, MdSpanType.BULLET, (b.groupValues[1].replace("\t", "  ").length / 2).toString()))
                }
                o != null -> {
                    // Numbered items keep their number as text, indented two spaces per level.
                    out.append("  ".repeat(o.groupValues[1].replace("\t", "  ").length / 2)).append(o.groupValues[2]).append(' ')
                    inline(o.groupValues[3], out, spans)
                }
                else -> inline(line.trim(), out, spans)
            }
            out.append('\n')
            i++
        }
        while (out.isNotEmpty() && out[out.length - 1] == '\n') out.setLength(out.length - 1)
        return MdSpans(out.toString(), spans)
    }

    private fun placeholder(out: StringBuilder, spans: MutableList<MdSpan>, type: MdSpanType, extra: String?) {
        val start = out.length
        out.append(PLACEHOLDER)
        spans.add(MdSpan(start, start + 1, type, extra))
        out.append('\n')
    }

    /** Appends the inline text of s to out, adding a span for each construct it finds. */
    private fun inline(s: String, out: StringBuilder, spans: MutableList<MdSpan>) {
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c == '\\' && i + 1 < s.length && s[i + 1] in ESCAPABLE -> { out.append(s[i + 1]); i += 2 }
                c == '`' -> {
                    val end = s.indexOf('`', i + 1)
                    if (end > i + 1) {
                        val start = out.length
                        out.append(s, i + 1, end)
                        spans.add(MdSpan(start, out.length, MdSpanType.CODE))
                        i = end + 1
                    } else { out.append(c); i++ }
                }
                c == '!' && s.startsWith("![", i) -> i = link(s, i + 1, out, spans, image = true) ?: run { out.append(c); i + 1 }
                c == '[' -> i = link(s, i, out, spans, image = false) ?: run { out.append(c); i + 1 }
                s.startsWith("**", i) || s.startsWith("__", i) -> i = delimited(s, i, s.substring(i, i + 2), MdSpanType.BOLD, out, spans)
                s.startsWith("~~", i) -> i = delimited(s, i, "~~", MdSpanType.STRIKE, out, spans)
                c == '*' || (c == '_' && (i == 0 || !s[i - 1].isLetterOrDigit())) ->
                    i = delimited(s, i, c.toString(), MdSpanType.ITALIC, out, spans)
                else -> { out.append(c); i++ }
            }
        }
    }

    /** Handles d…d at i; without a closing d (or with empty or space-led content) d is kept as text. */
    private fun delimited(s: String, i: Int, d: String, type: MdSpanType, out: StringBuilder, spans: MutableList<MdSpan>): Int {
        val from = i + d.length
        val close = s.indexOf(d, from)
        if (close <= from || s[from].isWhitespace()) {
            out.append(d)
            return from
        }
        val start = out.length
        inline(s.substring(from, close), out, spans)
        spans.add(MdSpan(start, out.length, type))
        return close + d.length
    }

    /**
     * Handles [text](url) with the '[' at i. Returns the index after it, or null when it is not a
     * link. Images show their alt text (or "图片") under the IMAGE span.
     */
    private fun link(s: String, i: Int, out: StringBuilder, spans: MutableList<MdSpan>, image: Boolean): Int? {
        val close = s.indexOf(']', i + 1)
        if (close < 0 || close + 1 >= s.length || s[close + 1] != '(') return null
        val end = s.indexOf(')', close + 2)
        if (end < 0) return null
        // A title after the URL ([t](url "title")) is dropped.
        val url = s.substring(close + 2, end).trim().substringBefore(' ').removeSurrounding("<", ">")
        val text = s.substring(i + 1, close)
        val start = out.length
        if (image) {
            out.append(text.ifBlank { "图片" })
            spans.add(MdSpan(start, out.length, MdSpanType.IMAGE, url))
        } else {
            inline(text.ifEmpty { url }, out, spans)
            if (url.startsWith("att://")) spans.add(MdSpan(start, out.length, MdSpanType.ATT_LINK, url.removePrefix("att://")))
            else spans.add(MdSpan(start, out.length, MdSpanType.LINK, url))
        }
        return end + 1
    }
}
