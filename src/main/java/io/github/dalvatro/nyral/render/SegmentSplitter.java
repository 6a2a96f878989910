/*
 * Turns Markdown text into an ordered list of segments that covers every line once. split parses
 * the text, then splitDocument maps each top-level table to the inclusive range of source lines it
 * spans. It then walks the lines, emitting one Table segment per range and merging each maximal
 * run of other lines into one Text segment. No state is kept between calls.
 */
package io.github.dalvatro.nyral.render;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.commonmark.ext.gfm.tables.TableBlock;
import org.commonmark.node.Node;
import org.commonmark.node.SourceSpan;
import org.commonmark.parser.Parser;

import kotlin.jvm.internal.Intrinsics;

/** 分段（整篇 markdown 解析一次，按源码行切成 segment）：
 *  · 顶层 TableBlock 覆盖的行 → Table segment
 *  · 其余连续行 → Text segment */
public final class SegmentSplitter {
    public static final SegmentSplitter INSTANCE = new SegmentSplitter();
    private SegmentSplitter() {}

    /**
     * Only direct children of the document are examined, so a table nested inside a list or block
     * quote stays inside a Text segment.
     */
    private List<MarkdownSegment> splitDocument(Node document, String text) {
        // 先记下每个表格块覆盖的源码行范围，以及每行所属的表格块。
        HashMap<Integer, TableBlock> tableByLine = new HashMap<>();
        // Holds each table's first and last line, both inclusive, as the first and second of a Pair.
        HashMap<TableBlock, Pair> lineRange = new HashMap<>();
        for (Node node = document.getFirstChild(); node != null; node = node.getNext()) {
            if (!(node instanceof TableBlock)) continue;
            List<SourceSpan> spans = ((TableBlock) node).getSourceSpans();
            Intrinsics.checkNotNull(spans);
            // A table with no spans marks no lines, so its text ends up in the surrounding Text
            // segment.
            if (spans.isEmpty()) continue; // 无源码位置：其行按普通文本处理
            Iterator<SourceSpan> startIterator = spans.iterator();
            if (!startIterator.hasNext()) {
                throw new NoSuchElementException();
            }
            int rangeStart = startIterator.next().getLineIndex();
            while (startIterator.hasNext()) {
                int line = startIterator.next().getLineIndex();
                if (rangeStart > line) rangeStart = line;
            }
            Iterator<SourceSpan> endIterator = spans.iterator();
            if (!endIterator.hasNext()) {
                throw new NoSuchElementException();
            }
            int rangeEnd = endIterator.next().getLineIndex();
            while (endIterator.hasNext()) {
                int line = endIterator.next().getLineIndex();
                if (rangeEnd < line) rangeEnd = line;
            }
            lineRange.put((TableBlock) node, new Pair(rangeStart, rangeEnd));
            for (int l = rangeStart; l <= rangeEnd; l++) tableByLine.put(l, (TableBlock) node);
        }
        // Positions in this list are compared directly with parser line indices, so line k here
        // must be the parser's line k.
        List<String> lines = StringsKt.split(text, new String[]{"\n"}, false, 0);
        ArrayList<MarkdownSegment> segments = new ArrayList<>();
        int index = 0;
        while (index < lines.size()) {
            // Lines are visited in increasing order, so the first line found for a table is its
            // rangeStart. That is why jumping to rangeEnd + 1 skips exactly that table.
            TableBlock block = tableByLine.get(index);
            if (block != null) {
                Pair range = lineRange.get(block);
                Intrinsics.checkNotNull(range);
                int rangeStart = ((Number) range.getFirst()).intValue();
                int rangeEnd = ((Number) range.getSecond()).intValue();
                // The raw text comes from the table's own lines only; range 4 to 7 takes
                // subList(4, 8), which is four lines.
                String raw = CollectionsKt.joinToString(lines.subList(rangeStart, rangeEnd + 1), "\n", "", "", -1, "...", null);
                segments.add(new MarkdownSegment.Table(block, raw));
                index = rangeEnd + 1; // 整段跳过
            } else {
                // 把连续的非表格行合并成一段，行间补 '\n'
                StringBuilder buf = new StringBuilder();
                // Stops at the next table line or the end. Empty lines in the middle of a run are
                // kept, so lines a, empty, b give a, newline, newline, b.
                while (index < lines.size() && tableByLine.get(index) == null) {
                    if (buf.length() > 0) buf.append('\n');
                    buf.append(lines.get(index));
                    index++;
                }
                String combined = buf.toString();
                Intrinsics.checkNotNullExpressionValue(combined, "toString(...)");
                segments.add(new MarkdownSegment.Text(combined));
            }
        }
        return segments;
    }

    /** @param parser 用于解析的 Parser（MarkdownContentRenderer.getParser()）。 */
    public List<MarkdownSegment> split(Parser parser, String text) {
        Intrinsics.checkNotNullParameter(parser, "parser");
        Intrinsics.checkNotNullParameter(text, "text");
        if (StringsKt.isBlank(text)) return CollectionsKt.emptyList(); // 空白文本：不解析，返回空列表
        // The parser must keep source spans; tables whose span list comes back empty are left as
        // text.
        Node document = parser.parse(text);
        Intrinsics.checkNotNullExpressionValue(document, "parse(...)");
        return splitDocument(document, text);
    }
}
