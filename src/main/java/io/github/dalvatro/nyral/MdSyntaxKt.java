/*
 * Decides whether markdown text looks like it holds a table, and splits long text into chunks of
 * about 4000 characters. Both table checks look for pieces that start with a pipe and contain at
 * least two pipes. splitLongContent calls them on any oversized paragraph so that a table is never
 * hard-cut. Other paragraphs are packed together or cut at fixed offsets.
 */
package io.github.dalvatro.nyral;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MdSyntaxKt {

    /** Heuristic: does the text contain a pipe row directly followed (past blank lines) by a separator row? */
    public static final boolean containsTableSyntax(String md) {
        List lines = kotlin.text.StringsKt.split(md, new char[0], false, 0);
        // Index of the last non-blank piece seen, or -1 until one is found; blank pieces between a
        // header and its separator are skipped this way.
        int prevIdx = -1;
        int i = 0;
        for (int size = lines.size(); i < size; i++) {
            String trimmed = kotlin.text.StringsKt.trim((String) lines.get(i)).toString();
            if (trimmed.length() != 0) {
                if (kotlin.text.StringsKt.startsWith(trimmed, "|", false)) {
                    int pipeCount = 0;
                    int i2 = 0;
                    for (int length = trimmed.length(); i2 < length; i2++) {
                        if (trimmed.charAt(i2) == '|') {
                            pipeCount++;
                        }
                    }
                    if (pipeCount >= 2) {
                        // A separator row holds nothing but pipes, dashes, colons and spaces.
                        StringBuilder rest = new StringBuilder();
                        int i3 = 0;
                        for (int length2 = trimmed.length(); i3 < length2; i3++) {
                            char ch = trimmed.charAt(i3);
                            if (ch != '|' && ch != '-' && ch != ':' && ch != ' ') {
                                rest.append(ch);
                            }
                        }
                        // Dashes are not required, so "| | |" also passes as a separator. The
                        // header is the previous non-blank piece: for example "|a|b|" followed by
                        // "|---|---|" returns true.
                        if (rest.toString().length() == 0 && prevIdx >= 0) {
                            String headerStr = kotlin.text.StringsKt.trim((String) lines.get(prevIdx)).toString();
                            if (kotlin.text.StringsKt.startsWith(headerStr, "|", false)) {
                                int headerPipes = 0;
                                int i5 = 0;
                                for (int length3 = headerStr.length(); i5 < length3; i5++) {
                                    if (headerStr.charAt(i5) == '|') {
                                        headerPipes++;
                                    }
                                }
                                if (headerPipes >= 2) {
                                    return true;
                                }
                            }
                        }
                    }
                }
                // This is updated after the test, so each piece is compared with the one before
                // it, and a separator row can itself serve as the header for the next row.
                prevIdx = i;
            }
        }
        return false;
    }

    /** True once at least two non-blank lines look like table rows (at least two pipes). */
    public static final boolean paraHasTableRows(String para) {
        List lines = kotlin.text.StringsKt.split(para, new char[0], false, 0);
        // Counts qualifying rows anywhere in the text. They need not be adjacent, and a piece that
        // does not start with a pipe does not reset the count.
        int count = 0;
        Iterator it = lines.iterator();
        while (it.hasNext()) {
            String trimmed = kotlin.text.StringsKt.trim((String) it.next()).toString();
            if (trimmed.length() != 0) {
                if (kotlin.text.StringsKt.startsWith(trimmed, "|", false)) {
                    int pipeCount = 0;
                    for (int i = 0; i < trimmed.length(); i++) {
                        if (trimmed.charAt(i) == '|') {
                            pipeCount++;
                        }
                    }
                    if (pipeCount >= 2) {
                        count++;
                    }
                }
                if (count >= 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Splits text at paragraph breaks into chunks of about 4000 chars; paragraphs with tables are kept whole. */
    public static final List<String> splitLongContent(String raw) {
        // Short input comes back whole and untrimmed as a one-element list, so even blank input
        // yields one element.
        if (raw.length() <= 4000) {
            return kotlin.collections.CollectionsKt.listOf(raw);
        }
        ArrayList<String> chunks = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        Iterator it = kotlin.text.StringsKt.split(raw, new String[]{"\n\n"}, false, 0).iterator();
        while (it.hasNext()) {
            String para = (String) it.next();
            // The 2 counts the paragraph break added back on append. For example, current at 3000
            // chars plus a 1500-char paragraph gives 4502 > 4000, so current is flushed first.
            if (current.length() + para.length() + 2 > 4000 && current.length() > 0) {
                String trimmed = current.toString();
                chunks.add(kotlin.text.StringsKt.trim(trimmed).toString());
                current.setLength(0);
            }
            if (para.length() > 4000) {
                if (current.length() > 0) {
                    String trimmed2 = current.toString();
                    chunks.add(kotlin.text.StringsKt.trim(trimmed2).toString());
                    current.setLength(0);
                }
                // A paragraph without table syntax is cut into untrimmed 4000-char pieces, and the
                // remainder, at most 4000 chars, stays in current to be joined with following
                // paragraphs. For example, 9500 chars give two chunks with 1500 chars left over.
                if (!containsTableSyntax(para) && !paraHasTableRows(para)) {
                    String rest = para;
                    while (rest.length() > 4000) {
                        String prefix = kotlin.text.StringsKt.take(rest, 4000);
                        chunks.add(prefix);
                        rest = kotlin.text.StringsKt.drop(rest, 4000);
                    }
                    current.append(rest);
                } else {
                    // A table paragraph is kept as one chunk even though it exceeds 4000
                    // characters.
                    chunks.add(kotlin.text.StringsKt.trim(para).toString());
                }
            } else {
                if (current.length() > 0) {
                    current.append("\n\n");
                }
                current.append(para);
            }
        }
        // Trailing text is emitted unless it is only whitespace.
        if (!kotlin.text.StringsKt.isBlank(current)) {
            String trimmed3 = current.toString();
            chunks.add(kotlin.text.StringsKt.trim(trimmed3).toString());
        }
        return chunks;
    }
}
