/*
 * Splits a message into an ordered list of plain-text runs and parsed GFM tables; each segment
 * gives a key built from its content, so equal content gives equal keys.
 */
package io.github.dalvatro.nyral.render

import org.commonmark.ext.gfm.tables.TableBlock

/**
 * 消息文本的一个渲染段：纯文本段，或单独渲染的 GFM 表格段（见 [TableSegmentView]）。
 */
internal sealed interface MarkdownSegment {
    /** 由段内容得出的稳定 key。 */
    val stableKey: String

    /** [text] 为原始 Markdown 源串。 */
    data class Text(val text: String) : MarkdownSegment {
        override val stableKey: String get() = "T:${text.length}:${text.hashCode()}"
    }

    /** [block] 是 commonmark 解析出的表格节点，[sourceKey] 是其在全消息中的源定位键。 */
    data class Table(val block: TableBlock, val sourceKey: String) : MarkdownSegment {
        /**
         * The TABLE: prefix keeps table keys apart from the T: keys of text segments.
         */
        override val stableKey: String get() = "TABLE:$sourceKey"
    }
}
