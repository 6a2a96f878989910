/*
 * The kinds of span MdToSpans finds in knowledge-base Markdown. For HEADING the span's extra is
 * the level (1..6), for BULLET the nesting level, for LINK the URL, for ATT_LINK the attachment
 * key, for IMAGE the image path, and for TABLE the table's rows (cells split by '|', rows by
 * newlines, the separator row dropped).
 */
package io.github.dalvatro.nyral

enum class MdSpanType { BOLD, ITALIC, STRIKE, CODE, CODE_BLOCK, HEADING, QUOTE, BULLET, LINK, ATT_LINK, IMAGE, HR, TABLE }
