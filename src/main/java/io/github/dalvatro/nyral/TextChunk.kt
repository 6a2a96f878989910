/*
 * Holds one read-aloud chunk of text, with a cleaned spoken form and its index range.
 */
package io.github.dalvatro.nyral

/**
 * 朗读文本块: 原文 text, 朗读用清洗文本 cleanSpokenText (默认同 text), 及起止索引.
 */
data class TextChunk(
    val id: Int,
    val text: String,
    val cleanSpokenText: String = text,
    val startIndex: Int,
    val endIndex: Int
) {
    val start: Int get() = startIndex
    val end: Int get() = endIndex
}
