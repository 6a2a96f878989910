/*
 * Buffers streamed text, runs it through pump, and hands every result to the emit callback as a
 * Delta. Markup that classify marks as SHELL is diverted into a block buffer and reported as
 * ToolCall, LeakDropped or NeedRetry, while ordinary text leaves as Content. feed pumps without
 * end semantics, so partial tags and trailing backticks can stay buffered; flushEof or flushAbort
 * must be called to drain them. Both set closed, which makes a repeated end call a no-op until a
 * non-empty feed reopens the stream.
 */
package io.github.dalvatro.nyral

class StreamSanitizer(internal val emit: (Delta) -> Unit) {

    var extraShell: Set<String> = emptySet()
        set(value) { field = value; extraShellSet = value.mapTo(HashSet()) { it.lowercase() } }
    internal var extraShellSet: Set<String> = extraShell

    /**
     * Raw input not yet classified; pump moves decided text out of it and leaves undecided tails
     * here between calls.
     */
    internal val buf = StringBuilder()
    /**
     * Decided plain text; flushOut emits all of it as one Content and clears it.
     */
    internal val out = StringBuilder()
    /**
     * True between a line-start ``` and the next ```, while markup is copied through unchanged.
     */
    internal var inFence = false
    internal var blockActive = false
    internal val blockBuf = StringBuilder()
    // Drops a single newline directly following a removed block or closing tag.
    internal var suppressOneNewline = false
    // The last character flushed as text, or a newline swallowed after a removed block, so a ```
    // at the head of buf is known to start a line.
    internal var lastCh = '\n'
    internal var closed = false

    fun feed(chunk: CharSequence) {
        // An empty chunk returns before closed is cleared, so it does not reopen a finished
        // stream.
        if (chunk.isEmpty()) return
        closed = false
        buf.append(chunk)
        pump(atEnd = false)
        flushOut()
    }

    fun flushAbort() {
        if (closed) return
        pump(atEnd = true)
        // An open block is finished as aborted, so its residue is reported as LeakDropped rather
        // than NeedRetry.
        if (blockActive) finishBlock(truncated = true, aborted = true)
        flushOut()
        closed = true
    }

    internal fun flushAbortTail(lineBuf: StringBuilder) {
        // The pending line is fed first, so it is sanitized before the abort finishes the stream,
        // and it is cleared so it cannot be fed twice.
        if (lineBuf.isNotEmpty()) {
            feed(lineBuf)
            lineBuf.setLength(0)
        }
        flushAbort()
    }

    fun flushEof() {
        if (closed) return
        pump(atEnd = true)
        // Without aborted, a truncated block whose text contains '>', ']' or '{' emits NeedRetry.
        if (blockActive) finishBlock(truncated = true)
        flushOut()
        closed = true
    }

    companion object {
        /**
         * Once blockBuf reaches this length, pumpBlock finishes the block as truncated.
         */
        const val MAX_BLOCK = 8192
        /**
         * When classify needs more input but buf holds more than this many characters, the head
         * character is released as plain text.
         */
        const val LAG_HARD = 96
        @Suppress("unused") const val LAG_WINDOW = 64

        internal val SHELL_TAGS = setOf(
            "tool_call", "tool_calls", "tool_name", "tool_use", "tool_result",
            "tool_detail", "function_call", "function_calls", "function", "invoke",
            "antml", "memory_search", "arg_key", "arg_value",
            "parameter", "parameters", "dsml", "tool",
        )
        /**
         * Identical to SHELL_TAGS except that memory_search is left out.
         */
        internal val GENERIC_SHELL = setOf(
            "tool_call", "tool_calls", "tool_name", "tool_use", "tool_result",
            "tool_detail", "function_call", "function_calls", "function", "invoke",
            "antml", "arg_key", "arg_value",
            "parameter", "parameters", "dsml", "tool",
        )
        internal val BODY_TAGS = setOf(
            "br", "b", "i", "u", "s", "em", "strong", "code", "pre",
            "a", "img", "p", "ul", "ol", "li", "hr", "blockquote",
            "span", "div", "del", "sup", "sub", "small", "font", "details",
            "summary", "table", "thead", "tbody", "tr", "td", "th",
            "h1", "h2", "h3", "h4", "h5", "h6",
        )

        fun isProtocolPrefix(line: String): Boolean {
            // The line is trimmed first; each prefix is accepted with either an ASCII or a
            // full-width colon.
            val t = line.trim()
            return t.startsWith("思考:") || t.startsWith("思考：") ||
                t.startsWith("答案:") || t.startsWith("答案：") ||
                t.startsWith("TOOL:") || t.startsWith("TOOL：")
        }

        // Runs a complete string through a sanitizer and keeps only the plain content.
        fun scrubText(s: String): String {
            // Text with no '<' is returned unchanged, even if it holds bracket forms such as
            // [/tool_call].
            if (s.isEmpty() || s.indexOf('<') < 0) return s
            val out = ArrayList<Delta>(8)
            val san = StreamSanitizer { out.add(it) }
            san.feed(s)
            san.flushEof()
            // Only Content survives; ToolCall, LeakDropped and NeedRetry deltas are discarded.
            return buildString(s.length) { for (d in out) if (d is Delta.Content) append(d.text) }
        }

        /**
         * Whitespace is allowed around the name and case is ignored, so "</ TOOL_CALL >" matches.
         */
        internal val CLOSE_SHELL_RE = Regex(
            "</\\s*(?:tool_call|tool_calls|tool_use|tool_result|tool_detail|function_call|function_calls|invoke|memory_search|tool)\\s*>",
            RegexOption.IGNORE_CASE,
        )
        internal val OPEN_TAG_RE = Regex("<([a-zA-Z][a-zA-Z0-9_:\\-]*)(?:\\s[^>]*)?>")
        internal val SELF_CLOSE_TAG_RE = Regex("<([a-zA-Z][a-zA-Z0-9_:\\-]*)(?:\\s[^>]*)?/>")
        internal val TOOL_NAME_TAG_RE = Regex("<\\s*tool_name\\s*>(.*?)<\\s*/\\s*tool_name\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        internal val INVOKE_NAME_RE = Regex("<\\s*(?:antml:)?invoke\\b[^>]*\\bname\\s*=\\s*\"([^\"]+)\"", RegexOption.IGNORE_CASE)
        internal val BRACKET_CLOSE = listOf("[/tool_call]", "[/tool_calls]", "[/invoke]", "[/tool_use]", "[/function_call]", "[/antml]")
        internal val ARG_KEY_RE = Regex("<\\s*arg_key\\s*>(.*?)<\\s*/\\s*arg_key\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        internal val ARG_VALUE_RE = Regex("<\\s*arg_value\\s*>(.*?)<\\s*/\\s*arg_value\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        /**
         * Covers the <function=name> form, with the name quoted or bare.
         */
        internal val FUNC_EQ_NAME_RE = Regex("<\\s*(?:antml:)?function\\s*=\\s*\"?([A-Za-z_][\\w.\\-]*)\"?", RegexOption.IGNORE_CASE)
        internal val FUNC_ATTR_NAME_RE = Regex("<\\s*(?:antml:)?function\\b[^>]*\\bname\\s*=\\s*\"([^\"]+)\"", RegexOption.IGNORE_CASE)
        internal val FUNC_TAG_NAME_RE = Regex("<\\s*(?:antml:)?function\\s*>\\s*([A-Za-z_][\\w.\\-]*)\\s*<\\s*/\\s*(?:antml:)?function\\s*>", RegexOption.IGNORE_CASE)
        /**
         * The parameter name comes from the tag itself and the body is matched lazily across
         * newlines up to the first closing parameter tag.
         */
        internal val EQ_PARAM_RE = Regex("<\\s*parameter\\s*=\\s*([A-Za-z_][\\w\\-]*)\\s*>(.*?)<\\s*/\\s*parameter\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        internal val ATTR_PARAM_RE = Regex("<\\s*parameter\\b[^>]*\\bname\\s*=\\s*\"([^\"]+)\"[^>]*>(.*?)<\\s*/\\s*parameter\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        /**
         * Any text may come before "parameter" in both the opening and the closing tag.
         */
        internal val DSML_PARAM_RE = Regex("<[^<>]*?parameter\\b[^>]*?\\bname\\s*=\\s*\"([^\"]+)\"[^>]*>(.*?)<\\s*/[^<>]*?parameter\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    }
}
