/*
 * Turns raw bytes into text when they are text: a BOM decides the charset, otherwise valid UTF-8
 * is read as UTF-8 and anything else as GB18030. NUL bytes or too many control characters mean
 * binary, which gives null. A head cut in the middle of a UTF-8 sequence still counts as UTF-8.
 */
package io.github.dalvatro.nyral

import java.nio.charset.Charset

/** 字节→文本（嗅探编码）；二进制返回 null，结果截到 maxChars。 */
fun decodeText(bytes: ByteArray, maxChars: Int): String? {
    if (bytes.isEmpty()) return null
    fun b(i: Int) = bytes[i].toInt() and 0xFF
    val bom: Pair<Charset, Int>? = when {
        bytes.size >= 3 && b(0) == 0xEF && b(1) == 0xBB && b(2) == 0xBF -> Charsets.UTF_8 to 3
        bytes.size >= 2 && b(0) == 0xFF && b(1) == 0xFE -> Charsets.UTF_16LE to 2
        bytes.size >= 2 && b(0) == 0xFE && b(1) == 0xFF -> Charsets.UTF_16BE to 2
        else -> null
    }
    if (bom != null) return String(bytes, bom.second, bytes.size - bom.second, bom.first).take(maxChars)
    var odd = 0
    for (x in bytes) {
        val v = x.toInt() and 0xFF
        if (v == 0) return null
        if (v < 32 && v != 9 && v != 10 && v != 13 && v != 12 && v != 27) odd++
    }
    if (odd * 10 >= bytes.size) return null
    val cs = if (isUtf8(bytes)) Charsets.UTF_8 else Charset.forName("GB18030")
    return String(bytes, cs).take(maxChars)
}

// 逐字节校验 UTF-8；末尾被截断的半个字符不算错
private fun isUtf8(bytes: ByteArray): Boolean {
    var i = 0
    val n = bytes.size
    while (i < n) {
        val c = bytes[i].toInt() and 0xFF
        val len = when {
            c < 0x80 -> 1
            c in 0xC2..0xDF -> 2
            c in 0xE0..0xEF -> 3
            c in 0xF0..0xF4 -> 4
            else -> return false
        }
        for (k in 1 until len) {
            if (i + k >= n) return true
            if ((bytes[i + k].toInt() and 0xC0) != 0x80) return false
        }
        i += len
    }
    return true
}
