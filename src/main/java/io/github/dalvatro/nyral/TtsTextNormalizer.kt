/*
 * Prepares raw, possibly Markdown-formatted text for a speech engine. segmentTextIntoChunks cuts
 * text into sentences with SENTENCE_REGEX and passes each one through cleanMarkdownForSpeech. Each
 * chunk keeps both the original sentence and its speakable form, plus offsets into the caller's
 * string. cleanMarkdownForSpeech works in a fixed order: it converts or strips emoji, then removes
 * Markdown syntax, then orphaned brackets, then extra whitespace. splitIntoClauses is a separate
 * step that breaks very long sentences at punctuation, using a length weighted for CJK. Only
 * immutable compiled regexes are shared, so the calls can be made in any order.
 */
package io.github.dalvatro.nyral

import java.util.Locale

/**
 * Stateless, thread-safe text preprocessing for text-to-speech.
 *
 * All methods are pure functions: same input always yields same output
 * with no shared mutable state.
 */
object TtsTextNormalizer {

    // ── Clause splitting thresholds ─────────────────────────────────────────────
    /** Effective-character threshold for minimum first clause. */
    const val MIN_FIRST_CLAUSE_CHARS = 400
    /** Effective-character threshold for subsequent clauses. */
    const val MIN_SUBSEQUENT_CLAUSE_CHARS = 400
    /** Effective-character threshold for remaining fragments. */
    const val MIN_REMAINING_CLAUSE_CHARS = 400

    // ── Sentence segmentation ───────────────────────────────────────────────────
    /** Regex that identifies sentence boundaries in Latin-script text. */
    private const val SENTENCE_BOUNDARY_PATTERN =
        """(?im)(?:(?<!\b(?:e\.g|i\.e|dr|mr|mrs|ms|prof|vs|etc|fig|al|approx|inc|corp))(?<!^[ \t]{0,8}\d{1,9})\.+|[!?]+)["')\]’”]*(?=\s|$)|(?:\n+)"""

    // ── Emoji / CJK classification helpers ──────────────────────────────────────

    private fun isEmoji(cp: Int): Boolean =
        cp in 0x1F600..0x1F64F ||  // Emoticons
        cp in 0x1F300..0x1F5FF ||  // Misc Symbols & Pictographs
        cp in 0x1F680..0x1F6FF ||  // Transport & Map
        cp in 0x1F1E6..0x1F1FF ||  // Regional Indicators
        cp in 0x2600..0x26FF   ||  // Misc Symbols
        cp in 0x2700..0x27BF   ||  // Dingbats
        cp in 0x1F900..0x1F9FF ||  // Supplemental Symbols
        cp in 0x1FA00..0x1FAFF ||  // Symbols & Pictographs Ext-A
        cp in 0x231A..0x231B   ||
        cp in 0x23E9..0x23FA   ||
        cp in 0x25AA..0x25FE   ||
        cp in 0x2934..0x2935   ||
        cp in 0x2B05..0x2B55   ||
        cp == 0x3030           ||
        cp == 0x303D           ||
        cp == 0x3297           ||
        cp == 0x3299

    /**
     * True for code points that are emoji components but should NOT be
     * vocalised: variation selectors, ZWJ, keycap combining marks, etc.
     */
    private fun isEmojiModifierOrJoiner(cp: Int): Boolean =
        cp == 0x200D ||                 // Zero Width Joiner
        cp == 0x20E3 ||                 // Combining enclosing keycap
        cp in 0xFE00..0xFE0F ||         // Variation Selectors
        cp in 0x1F3FB..0x1F3FF ||       // Skin tone modifiers
        cp in 0xE0020..0xE007F          // Tag characters

    /** Regional Indicator Symbol Letters (U+1F1E6 … U+1F1FF). */
    private fun isRegionalIndicator(cp: Int): Boolean =
        cp in 0x1F1E6..0x1F1FF

    /** True for Hiragana, Katakana and CJK ideographs. */
    private fun isCjkCodePoint(cp: Int): Boolean =
        cp in 0x3040..0x30FF ||   // Hiragana + Katakana
        cp in 0x3400..0x9FFF ||   // CJK Ext-A + Main block
        cp in 0xF900..0xFAFF      // CJK Compatibility Ideographs

    /**
     * Character-count-weighted effective length.
     * CJK characters pack more meaning per character, so they count as 3;
     * every other char counts as 1.
     */
    private fun effectiveClauseLength(text: String, start: Int, end: Int): Int {
        // Works per UTF-16 char, and every range in isCjkCodePoint lies in the Basic Multilingual
        // Plane, so surrogate halves always count as 1; for example, 300 ideographs score 900
        // while 800 Latin letters score 800.
        var len = 0
        for (i in start until end) {
            len += if (isCjkCodePoint(text[i].code)) 3 else 1
        }
        return len
    }

    // ── Markdown patterns ─
    private val MARKDOWN_BOLD_ITALIC_REGEX = Regex("""(\*\*\*|\*\*|\*|___|__|_)""")
    /**
     * Keeps only the bracketed text, so "[docs](target)" becomes "docs".
     */
    private val MARKDOWN_LINK_REGEX = Regex("""\[([^\]]+)\]\([^\)]+\)""")
    private val MARKDOWN_HEADER_REGEX = Regex("""(?m)^#{1,6}\s+""")
    /**
     * Drops leading -, + and "1." style bullets; * bullets are already gone because the
     * bold/italic pass deletes every asterisk.
     */
    private val MARKDOWN_LIST_REGEX = Regex("""(?m)^[\s]*([\*\-\+]|\d+\.)\s+""")
    /**
     * Removes only the fence and its language tag, so the code inside a block is still spoken.
     */
    private val MARKDOWN_CODE_BLOCK_REGEX = Regex("""```[a-zA-Z]*""")
    private val MARKDOWN_BLOCKQUOTE_REGEX = Regex("""(?m)^>\s*""")
    /**
     * Only dash rules still reach this pattern, since *** and ___ lines were emptied by the
     * bold/italic pass.
     */
    private val MARKDOWN_HORIZONTAL_RULE_REGEX = Regex("""(?m)^[-*_]{3,}\s*$""")
    private val WHITESPACE_REGEX = Regex("""\s+""")

    /** Regex used to split sentences — compiled once for the object lifetime. */
    private val SENTENCE_REGEX = Regex(SENTENCE_BOUNDARY_PATTERN)

    // ═════════════════════════════════════════════════════════════════════════════
    //  cleanMarkdownForSpeech
    // ═════════════════════════════════════════════════════════════════════════════

    /**
     * Strips Markdown formatting and emojis so the TTS engine does not
     * speak syntax characters or raw emoji code points.
     *
     * @param removeEmojis When true, emoji code points are silently stripped.
     *                     When false (default), emojis are converted to their
     *                     human-readable Unicode names (e.g. "fire emoji").
     */
    fun cleanMarkdownForSpeech(markdown: String, removeEmojis: Boolean = false): String {
        // Convert or strip emojis before any other processing.
        val withEmojis = if (removeEmojis) {
            // Also collapses spaces and tabs and trims, but keeps newlines, which the
            // line-anchored (?m)^ patterns below depend on.
            stripEmojis(markdown)
        } else {
            // Emoji become phrases such as " fire emoji " padded with spaces; the final whitespace
            // collapse removes the doubled spaces.
            convertEmojisToSpokenWords(markdown)
        }

        var out = withEmojis
        // Deletes every * and _ anywhere, not only paired markers, so snake_case becomes
        // snakecase.
        out = out.replace(MARKDOWN_BOLD_ITALIC_REGEX, "")
        // Runs after the underscore pass, so underscores inside the target are already gone; the
        // pattern still matches because only ] and ) delimit its parts.
        out = out.replace(MARKDOWN_LINK_REGEX, "$1")
        out = out.replace(MARKDOWN_HEADER_REGEX, "")
        out = out.replace(MARKDOWN_LIST_REGEX, "")
        out = out.replace(MARKDOWN_CODE_BLOCK_REGEX, "")
        out = out.replace("`", "")
        out = out.replace(MARKDOWN_BLOCKQUOTE_REGEX, "")
        out = out.replace(MARKDOWN_HORIZONTAL_RULE_REGEX, "")

        // Remove unmatched/orphaned brackets and parentheses that would be spoken.
        out = stripUnmatchedBrackets(out)

        // Collapse all remaining whitespace sequences to a single space.
        out = out.replace(WHITESPACE_REGEX, " ")

        return out.trim()
    }

    /**
     * Strips emoji and common invisible joiner characters from text.
     */
    fun stripEmojis(text: String): String {
        if (text.isEmpty()) return ""
        val sb = StringBuilder()
        var i = 0
        while (i < text.length) {
            // Walks by code point, so a surrogate pair is tested and kept or dropped as one unit.
            val cp = text.codePointAt(i)
            val cc = Character.charCount(cp)
            // Pictographs, modifiers and joiners are all dropped, so a ZWJ sequence or a flag pair
            // disappears entirely rather than leaving stray parts.
            if (!isEmoji(cp) && !isEmojiModifierOrJoiner(cp)) {
                sb.appendCodePoint(cp)
            }
            i += cc
        }
        // Collapses only the spaces and tabs left where emoji sat; newlines survive.
        return sb.toString().replace("[ \\t]+".toRegex(), " ").trim()
    }

    /**
     * Removes unmatched brackets (parentheses `(` `)` and square brackets `[` `]`)
     * from the given text. These orphaned characters produce unpleasant spoken
     * output when the visual text formatting is stripped away.
     * Returns the text unchanged when all brackets are balanced.
     */
    fun stripUnmatchedBrackets(text: String): String {
        // Two stacks of indices pair each closer with the latest opener of the same kind. The two
        // kinds are never cross-checked, so "(a[b)c]" counts as balanced and is returned
        // unchanged.
        if (text.isEmpty()) return text
        val toRemove = HashSet<Int>()
        val parenStack = ArrayDeque<Int>()
        val bracketStack = ArrayDeque<Int>()

        // Parentheses and square brackets are matched independently.
        for (i in text.indices) {
            when (text[i]) {
                '(' -> parenStack.addLast(i)
                ')' -> {
                    // A closer that arrives with no open partner is orphaned.
                    if (parenStack.isEmpty()) toRemove.add(i)
                    else parenStack.removeLast()
                }
                '[' -> bracketStack.addLast(i)
                ']' -> {
                    if (bracketStack.isEmpty()) toRemove.add(i)
                    else bracketStack.removeLast()
                }
            }
        }
        // Anything left on the stacks is opened-but-never-closed.
        toRemove.addAll(parenStack)
        // Example: in "a (b [c) d" the ')' pops the '(' and index 5 ('[') stays on bracketStack,
        // giving "a (b c) d".
        toRemove.addAll(bracketStack)

        if (toRemove.isEmpty()) return text
        // The capacity is exact because each index in toRemove stands for exactly one char of
        // text.
        val sb = StringBuilder(text.length - toRemove.size)
        for (i in text.indices) {
            if (i !in toRemove) sb.append(text[i])
        }
        return sb.toString()
    }

    /**
     * Rewrites emoji as spoken English and copies every other code point unchanged. A pair of
     * regional indicators becomes a lowercase country name plus "flag emoji". A pictograph becomes
     * its lowercase Unicode character name plus "emoji". Modifiers and joiners are dropped. Each
     * inserted phrase is padded with a space on both sides.
     */
    fun convertEmojisToSpokenWords(text: String): String {
        val sb = StringBuilder()
        var i = 0
        val len = text.length
        while (i < len) {
            val cp = text.codePointAt(i)
            val cc = Character.charCount(cp)
            // A pair needs a following code point. A lone or trailing indicator falls through, and
            // since it lies in isEmoji's ranges it is named on its own.
            if (isRegionalIndicator(cp) && i + cc < len) {
                val nextCp = text.codePointAt(i + cc)
                if (isRegionalIndicator(nextCp)) {
                    // Maps each indicator to A–Z by its offset from U+1F1E6, so the indicators for
                    // U and S yield "US".
                    val chars = charArrayOf(
                        (cp - 0x1F1E6 + 'A'.code).toChar(),
                        (nextCp - 0x1F1E6 + 'A'.code).toChar()
                    )
                    val countryCode = String(chars)
                    val locale = Locale.Builder().setRegion(countryCode).build()
                    val displayCountry = locale.getDisplayCountry(Locale.US)
                    // Falls back to the two letters when the display name is empty; "US" becomes "
                    // united states flag emoji ".
                    sb.append(" ").append((if (displayCountry.isNotEmpty()) displayCountry else countryCode).lowercase(Locale.US)).append(" flag emoji ")
                    // Consumes both indicators so the second is not read again as a lone one.
                    i += cc + Character.charCount(nextCp)
                    continue
                }
            }
            // Checked before isEmoji because skin tone modifiers U+1F3FB–U+1F3FF also fall in
            // isEmoji's U+1F300–U+1F5FF range; this order drops them silently.
            if (isEmojiModifierOrJoiner(cp)) {
                i += cc
                continue
            }
            if (isEmoji(cp)) {
                // Example: U+1F525 is named "FIRE", producing " fire emoji "; a code point with no
                // name is copied as is.
                val name = Character.getName(cp)
                if (name != null) {
                    sb.append(" ").append(name.replace("_", " ").lowercase(Locale.US)).append(" emoji ")
                } else {
                    sb.appendCodePoint(cp)
                }
                i += cc
            } else {
                sb.appendCodePoint(cp)
                i += cc
            }
        }
        return sb.toString()
    }

    // ═════════════════════════════════════════════════════════════════════════════
    //  segmentTextIntoChunks
    // ═════════════════════════════════════════════════════════════════════════════

    /**
     * Splits [text] into individual sentences using a boundary heuristic.
     *
     * The algorithm accounts for common abbreviations (e.g. "Dr.", "Mr.", "e.g.").
     *
     * @param text        The source text to segment.
     * @param includeRemainer Whether to include a trailing fragment that does not
     *                        end with a sentence boundary.
     */
    fun segmentTextIntoChunks(
        text: String,
        includeRemainer: Boolean = true
    ): List<TextChunk> {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return emptyList()

        val chunks = ArrayList<TextChunk>()
        // Count of leading whitespace chars in text. Matching runs on trimmed, and adding this
        // count maps every offset back into the untrimmed text.
        val trailingLeading = text.length - text.trimStart().length
        var chunkStart = 0
        var index = 0

        // Find all sentence boundaries
        val matches = SENTENCE_REGEX.findAll(trimmed).toList()
        for (match in matches) {
            // One past the match's last char, so the segment keeps its terminator and any closing
            // quote or bracket.
            val endIndex = match.range.last + 1
            if (endIndex > chunkStart) {
                val rawSeg = trimmed.substring(chunkStart, endIndex)
                val cleaned = rawSeg.trim()
                if (cleaned.isNotEmpty()) {
                    // Segments that clean to blank, such as a lone "---" line or an emoji-only
                    // line, are skipped without using an index, so kept chunks are numbered 0, 1,
                    // 2 with no gaps.
                    val spoken = cleanMarkdownForSpeech(cleaned, removeEmojis = true)
                    if (spoken.isNotBlank()) {
                        // Example: for "  Hello world. Dr. Smith!", trailingLeading is 2 and the
                        // lookbehind skips "Dr.". The chunks are "Hello world." at 2–14, and "Dr.
                        // Smith!" at 15–25 (chunkStart 12, leading 1).
                        val leading = rawSeg.length - rawSeg.trimStart().length
                        val segmentStart = chunkStart + leading + trailingLeading
                        chunks.add(
                            TextChunk(
                                index,
                                cleaned,
                                spoken,
                                segmentStart,
                                segmentStart + cleaned.length
                            )
                        )
                        index++
                    }
                }
                // Advances even when the segment was skipped, so skipped text is never re-read
                // into the next chunk.
                chunkStart = endIndex
            }
        }

        // Include any trailing fragment that did not end with a sentence boundary.
        if (includeRemainer && chunkStart < trimmed.length) {
            // The text after the last boundary, such as an unterminated final phrase; it is
            // dropped when includeRemainer is false.
            val rawRemainder = trimmed.substring(chunkStart)
            val cleanedRemainder = rawRemainder.trim()
            if (cleanedRemainder.isNotEmpty()) {
                val spoken = cleanMarkdownForSpeech(cleanedRemainder, removeEmojis = true)
                if (spoken.isNotBlank()) {
                    val leading = rawRemainder.length - rawRemainder.trimStart().length
                    // Same offset mapping as for sentence chunks; index is not incremented because
                    // this is always the last chunk.
                    val segmentStart = trailingLeading + chunkStart + leading
                    chunks.add(
                        TextChunk(
                            index,
                            cleanedRemainder,
                            spoken,
                            segmentStart,
                            segmentStart + cleanedRemainder.length
                        )
                    )
                }
            }
        }

        return chunks
    }

    // ═════════════════════════════════════════════════════════════════════════════
    //  splitIntoClauses
    // ═════════════════════════════════════════════════════════════════════════════

    /**
     * Splits a long sentence into clauses. Text shorter than 800 effective
     * characters is returned as a single clause.
     *
     * Punctuation is preserved. A clause break is:
     *   - a full-width comma, semicolon, colon or ideographic comma, OR
     *   - a comma, semicolon, colon, en-dash or em-dash followed by whitespace, OR
     *   - an em-dash followed by a letter.
     *
     * A comma is NOT treated as a separator when it appears inside a number
     * (thousands separator, e.g. "1,000,000").
     *
     * A split is made only when both the clause and the rest of the text
     * reach the minimum effective length.
     */
    fun splitIntoClauses(text: String): List<String> {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return emptyList()

        val length = effectiveClauseLength(trimmed, 0, trimmed.length)
        // A split needs at least 400 effective chars on each side, so below 400 + 400 no split
        // could pass.
        if (length < 800) {
            return listOf(trimmed)
        }

        val clauses = ArrayList<String>()
        var current = 0

        // Scan for clause breaks; stop once no further split is possible.
        outer@ while (current < trimmed.length) {
            // Each pass grows one candidate clause from segmentStart. A break that leaves the
            // clause or the rest too short is passed over and scanning continues, so one clause
            // may absorb several short pieces.
            val segmentStart = current
            for (i in current until trimmed.length) {
                val ch = trimmed[i]
                // Full-width marks break on their own. ASCII , ; : and the en dash need following
                // whitespace, so "1,000" or "a:b" never breaks; an em dash also breaks before a
                // letter.
                val isClauseBreak = when (ch) {
                    '，', '；', '：', '、' -> true
                    ',', ';', ':', '–' -> i + 1 < trimmed.length && trimmed[i + 1].isWhitespace()
                    '—' -> i + 1 < trimmed.length &&
                              (trimmed[i + 1].isWhitespace() || trimmed[i + 1].isLetter())
                    else -> false
                }

                if (isClauseBreak) {
                    val segmentEnd = i + 1
                    // Measure the cumulative length for the first clause.
                    if (clauses.isEmpty()) {
                        val candidateLen = effectiveClauseLength(trimmed, segmentStart, segmentEnd)
                        if (candidateLen >= MIN_FIRST_CLAUSE_CHARS) {
                            // Check the remainder is also substantial.
                            var endPos = segmentEnd
                            // Skips spaces after the mark so both the next clause and the
                            // remainder measurement start at its first non-space char.
                            while (endPos < trimmed.length && trimmed[endPos].isWhitespace()) endPos++
                            val remainingLen = effectiveClauseLength(trimmed, endPos, trimmed.length)
                            if (remainingLen >= MIN_REMAINING_CLAUSE_CHARS) {
                                // Example: take 1000 ASCII chars with ", " at indices 450 and 900.
                                // The first comma gives a clause of 451 and leaves 548 from index
                                // 452, so the text splits there. The second gives 449 but leaves
                                // only 98, so it is passed over and 452..999 becomes the last
                                // clause.
                                clauses.add(trimmed.substring(segmentStart, segmentEnd).trim())
                                current = endPos
                                continue@outer
                            }
                        }
                    } else {
                        // Subsequent clauses.
                        val candidateLen = effectiveClauseLength(trimmed, segmentStart, segmentEnd)
                        // The same test as for the first clause, against
                        // MIN_SUBSEQUENT_CLAUSE_CHARS.
                        if (candidateLen >= MIN_SUBSEQUENT_CLAUSE_CHARS) {
                            var endPos = segmentEnd
                            while (endPos < trimmed.length && trimmed[endPos].isWhitespace()) endPos++
                            val remainingLen = effectiveClauseLength(trimmed, endPos, trimmed.length)
                            if (remainingLen >= MIN_REMAINING_CLAUSE_CHARS) {
                                clauses.add(trimmed.substring(segmentStart, segmentEnd).trim())
                                current = endPos
                                continue@outer
                            }
                        }
                    }
                }
            }
            // Reached when the inner scan finds no qualifying break; the search ends and the tail
            // is added below.
            break
        }

        // Add whatever remains.
        if (current < trimmed.length) {
            val remaining = trimmed.substring(current).trim()
            if (remaining.isNotEmpty()) clauses.add(remaining)
        }

        return if (clauses.isEmpty()) listOf(trimmed) else clauses
    }

}
