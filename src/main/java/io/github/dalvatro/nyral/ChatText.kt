/*
 * Text helpers for chat bubbles. safeTimelineText makes tool arguments and results safe to show
 * (inline base64 media cut out, long text capped). stripMarkdownForChat and setChatPlainText turn
 * a Markdown reply into plain chat text. suppressCards hides the artifact card ("📦 产物" block)
 * while a reply is still being typed, and attachArtifactCardBorders/applyArtifactCardPadding
 * outline that card once the reply is rendered.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.text.Spannable
import android.widget.TextView

/**
 * Prepares reply text for chat bubbles. safeTimelineText swaps inline base64 data URIs for a
 * placeholder and caps the length. plainChat, used by both stripMarkdownForChat and
 * setChatPlainText, strips Markdown through an ordered chain of regex replacements. While a reply
 * streams, suppressCards drops each artifact-card block, from the line holding CARD_MARK to the
 * next blank line. After rendering, attachArtifactCardBorders covers each such block with one
 * ArtifactCardBorderSpan, and applyArtifactCardPadding widens padding and line spacing so the
 * borders fit.
 */
private const val CARD_MARK = "📦 产物"
/**
 * Needs at least 64 base64 characters, whitespace allowed, after the prefix, so short data URIs
 * stay as they are.
 */
private val DATA_URI_RE = Regex("data:[a-zA-Z0-9.+/-]+;base64,[A-Za-z0-9+/=\\s]{64,}")
private val FENCE_RE = Regex("^[ \\t]*```.*$", RegexOption.MULTILINE)
private val HEADING_RE = Regex("^[ \\t]{0,3}#{1,6}[ \\t]+", RegexOption.MULTILINE)
private val QUOTE_RE = Regex("^[ \\t]{0,3}>[ \\t]?", RegexOption.MULTILINE)
private val BULLET_RE = Regex("^([ \\t]*)[-*+][ \\t]+", RegexOption.MULTILINE)
private val HR_RE = Regex("^[ \\t]*([-*_])([ \\t]*\\1){2,}[ \\t]*$", RegexOption.MULTILINE)
private val IMAGE_RE = Regex("!\\[([^\\]]*)]\\([^)]*\\)")
private val LINK_RE = Regex("\\[([^\\]]+)]\\((?!att://)[^)]*\\)")
private val BOLD_RE = Regex("(\\*\\*|__)(.+?)\\1")
/**
 * The lookarounds reject a match next to another * or a word character, so snake_case names and
 * leftover stars are not read as italics.
 */
private val ITALIC_RE = Regex("(?<![*\\w])([*_])(?!\\s)(.+?)(?<!\\s)\\1(?![*\\w])")
private val STRIKE_RE = Regex("~~(.+?)~~")
private val CODE_RE = Regex("`([^`\n]+)`")
private val TABLE_SEP_RE = Regex("^[ \\t]*\\|?[ \\t]*:?-{3,}:?[ \\t]*(\\|[ \\t]*:?-{3,}:?[ \\t]*)*\\|?[ \\t]*(?:\\n|$)", RegexOption.MULTILINE)

/** 时间线/查看表用：去掉内嵌的 base64 媒体，超过 max 字截断并注明总长。 */
fun Context.safeTimelineText(text: String, max: Int = 4000): String {
    // The contains check skips the regex for text with no data URI at all.
    val s = if (text.contains(";base64,")) DATA_URI_RE.replace(text, "[base64]") else text
    if (s.length <= max) return s
    // Example: max 4000 and a 6000-character string give the first 4000 characters, a newline and
    // the truncation note carrying 6000.
    return s.take(max) + "\n" + getString(R.string.timeline_truncated, s.length)
}

/** 流式打字中先不显示产物卡片：从卡片标记行起到该段结束的文字暂不出现，封口时整体渲染。 */
fun suppressCards(holder: AiBubbleHolder, text: String): String {
    var at = text.indexOf(CARD_MARK)
    if (at < 0) return text
    val sb = StringBuilder()
    var from = 0
    while (at >= 0) {
        // Cutting starts at the start of the marker's line, so text before the marker on that line
        // is hidden too.
        val lineStart = text.lastIndexOf('\n', at - 1).let { if (it < 0) 0 else it + 1 }
        if (lineStart > from) sb.append(text, from, lineStart)
        val end = text.indexOf("\n\n", at)
        // A card with no blank line after it yet hides everything to the end, since the rest of it
        // may still be arriving.
        if (end < 0) { from = text.length; break }
        // Example: "a\n📦 产物 x\n\nb" keeps "a\n", skips the card and its blank line, and carries on
        // at "b".
        from = end + 2
        at = text.indexOf(CARD_MARK, from)
    }
    if (from < text.length) sb.append(text, from, text.length)
    return sb.toString()
}

/** 聊天纯文本模式：去掉协议前缀与 Markdown 标记，保留文字本身。 */
fun stripMarkdownForChat(holder: AiBubbleHolder, text: String): String = plainChat(text)

fun TextView.setChatPlainText(s: String) {
    text = plainChat(ModeConfig.stripChatProtocolPrefix(s))
}

private fun plainChat(src: String): String {
    var s = src.replace("\r\n", "\n")
    s = FENCE_RE.replace(s, "")
    s = TABLE_SEP_RE.replace(s, "")
    // Rules go before BULLET_RE runs, or a "- - -" line would turn into a bullet.
    s = HR_RE.replace(s, "")
    s = HEADING_RE.replace(s, "")
    s = QUOTE_RE.replace(s, "")
    s = BULLET_RE.replace(s, "$1• ")
    s = IMAGE_RE.replace(s, "$1")
    s = LINK_RE.replace(s, "$1")
    // Bold runs go before ITALIC_RE, which would otherwise take a ** pair apart as single stars.
    s = BOLD_RE.replace(s, "$2")
    s = STRIKE_RE.replace(s, "$1")
    s = ITALIC_RE.replace(s, "$2")
    s = CODE_RE.replace(s, "$1")
    // Collapses the blank runs left by removed lines into one empty line.
    return s.replace(Regex("\n{3,}"), "\n\n").trim()
}

/** 给已渲染文本里的产物卡片（标记行起到空行止）逐行加圆角描边。 */
fun attachArtifactCardBorders(sp: Spannable) {
    val s = sp.toString()
    var at = s.indexOf(CARD_MARK)
    while (at >= 0) {
        val start = s.lastIndexOf('\n', at - 1).let { if (it < 0) 0 else it + 1 }
        val end = s.indexOf("\n\n", at).let { if (it < 0) s.length else it }
        // Skipping ranges that already carry a border span keeps repeated calls from stacking
        // borders.
        if (sp.getSpans(start, end, ArtifactCardBorderSpan::class.java).isEmpty())
            sp.setSpan(ArtifactCardBorderSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Searching again from the block's end moves past this card to the next one.
        at = s.indexOf(CARD_MARK, end)
    }
}

/** 有产物卡片时给文字留出描边外扩的空间（左右 6dp、上下 4dp）。 */
fun TextView.applyArtifactCardPadding() {
    if (!text.toString().contains(CARD_MARK)) return
    val d = resources.displayMetrics.density
    val h = (6 * d).toInt()
    val v = (4 * d).toInt()
    setPadding(maxOf(paddingLeft, h), maxOf(paddingTop, v), maxOf(paddingRight, h), maxOf(paddingBottom, v))
    // Extra line spacing of at least 8dp leaves room between lines for the card outline.
    setLineSpacing(maxOf(lineSpacingExtra, 8 * d), lineSpacingMultiplier)
}
