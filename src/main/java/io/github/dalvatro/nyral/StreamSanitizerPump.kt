/*
 * Drains buf into out in a loop that is in one of three states: a block in progress, a fenced code
 * region, or ordinary text. In ordinary text, everything before the first '<', '[' or ``` passes
 * straight through, and classify decides about the bracket at the head. A SHELL opening starts a
 * block, which pumpBlock fills until blockLooksComplete or MAX_BLOCK, after which finishBlock
 * emits one Delta; a SHELL closing tag on its own is dropped. flushOut runs before a block starts
 * and after it ends, so Content and tool deltas keep input order.
 */
package io.github.dalvatro.nyral

import io.github.dalvatro.nyral.StreamSanitizerClassifyKt.blockLooksComplete
import io.github.dalvatro.nyral.StreamSanitizerClassifyKt.classify
import io.github.dalvatro.nyral.StreamSanitizerParseKt.parseBlock

// Moves buffered input into the block until it looks complete or exceeds MAX_BLOCK.
private fun StreamSanitizer.pumpBlock(atEnd: Boolean) {
    var i = 0
    while (i < buf.length) {
        val c = buf[i]
        blockBuf.append(c); i++
        if (c == '>' || c == ']' || c == '}' || c == '\n') {
            if (blockLooksComplete(this, blockBuf)) {
                buf.delete(0, i)
                finishBlock(truncated = false)
                return
            }
        }
        if (blockBuf.length >= StreamSanitizer.MAX_BLOCK) {
            buf.delete(0, i)
            finishBlock(truncated = true)
            return
        }
    }
    // All input is now in blockBuf; at end of stream the unfinished block is closed as truncated.
    buf.setLength(0)
    if (atEnd) finishBlock(truncated = true)
}

private fun StreamSanitizer.startBlock() {
    blockActive = true
    blockBuf.setLength(0)
    // Pending text is emitted before the block so it precedes any ToolCall in the output.
    flushOut()
}

// Counts up to three trailing backticks, which are held back since they may start a fence.
private fun StreamSanitizer.trailingBackticks(): Int {
    var n = 0
    var i = buf.length - 1
    // For buf "ab``" this returns 2; at most 3 are counted.
    while (i >= 0 && buf[i] == '`' && n < 3) { n++; i-- }
    return n
}

internal fun StreamSanitizer.finishBlock(truncated: Boolean, aborted: Boolean = false) {
    val s = blockBuf.toString()
    blockActive = false
    blockBuf.setLength(0)
    // Set so that a newline right after the removed block is swallowed.
    suppressOneNewline = true
    val complete = blockLooksComplete(this, s)
    var parsed: Pair<String, String>? = null
    // parseBlock is tried only on complete blocks; a null result falls through to the leak checks.
    if (complete) parsed = parseBlock(this, s)
    if (parsed != null) emit(Delta.ToolCall(parsed.first, parsed.second))
    else if (s.contains('>') || s.contains(']') || s.contains('{')) {
        if (aborted) emit(Delta.LeakDropped("abort-residue", s.take(256), false))
        else if (truncated) emit(Delta.NeedRetry("leak-block-truncated"))
        else emit(Delta.LeakDropped("unparsable", s.take(256), true))
    }
    flushOut()
}

internal fun StreamSanitizer.flushOut() {
    if (out.isEmpty()) return
    val s = out.toString(); out.setLength(0); lastCh = s.last()
    emit(Delta.Content(s))
}

internal fun StreamSanitizer.pump(atEnd: Boolean) {
    while (true) {
        // Checked only once input is present, so the flag carries across feeds; it is cleared
        // whether or not the first character was a newline.
        if (suppressOneNewline && buf.isNotEmpty()) {
            if (buf[0] == '\n') { buf.deleteCharAt(0); lastCh = '\n' }
            suppressOneNewline = false
        }
        // Still active means more input is needed; otherwise the loop goes on with whatever
        // follows the block.
        if (blockActive) { pumpBlock(atEnd); if (blockActive) return }
        else if (inFence) {
            val fi = buf.indexOf("```")
            if (fi >= 0) { out.append(buf, 0, fi + 3); buf.delete(0, fi + 3); inFence = false }
            else if (atEnd) { out.append(buf); buf.setLength(0); return }
            else {
                // Trailing backticks are held back so a fence split across chunks, such as "``"
                // then "`", is still found.
                val keep = trailingBackticks()
                if (buf.length > keep) { out.append(buf, 0, buf.length - keep); buf.delete(0, buf.length - keep) }
                return
            }
        } else {
            val lt = buf.indexOf("<")
            val br = buf.indexOf("[")
            val next = if (lt < 0) br else if (br < 0) lt else minOf(lt, br)
            val fi = buf.indexOf("```")
            // A fence that comes before any bracket is handled first, so brackets inside fenced
            // code are never classified.
            if (fi >= 0 && (next < 0 || fi < next)) {
                // Only a fence at the start of a line opens a code block; at the head of buf the
                // line is told by the text that came before it.
                val lineStart = (if (fi == 0) out.lastOrNull() ?: lastCh else buf[fi - 1]) == '\n'
                out.append(buf, 0, fi + 3); buf.delete(0, fi + 3)
                // A mid-line ``` is copied but does not enter fence mode.
                if (lineStart) inFence = true
            } else if (next < 0) {
                if (atEnd) { out.append(buf); buf.setLength(0); return }
                val keep = trailingBackticks()
                if (buf.length > keep) { out.append(buf, 0, buf.length - keep); buf.delete(0, buf.length - keep) }
                return
            } else {
                if (next > 0) { out.append(buf, 0, next); buf.delete(0, next) }
                when (classify(this, atEnd)) {
                    // With more than LAG_HARD characters waiting, only the head bracket is
                    // released and the loop rescans; at 96 or fewer it waits for the next feed.
                    Cls.NEED_MORE -> { if (buf.length > StreamSanitizer.LAG_HARD) { out.append(buf[0]); buf.deleteCharAt(0) } else return }
                    Cls.PLAIN -> { out.append(buf[0]); buf.deleteCharAt(0) }
                    Cls.SHELL -> {
                        val isClose = buf.startsWith("</") || buf.startsWith("[/")
                        if (isClose) {
                            val delim = if (buf.startsWith("</")) '>' else ']'
                            val close = buf.indexOf(delim)
                            // An unterminated closing tag waits for more input.
                            if (close < 0) return
                            val frag = buf.substring(0, close + 1)
                            buf.delete(0, close + 1)
                            suppressOneNewline = true
                            emit(Delta.LeakDropped("orphan-close", frag.take(256), false))
                        } else startBlock()
                    }
                }
            }
        }
    }
}
