/*
 * Gives the text of one table cell. lines must be indexed the same way as the parser's source
 * spans, and the result is always passed through m_2.G0 before it is returned. When no spans exist
 * or the slices come to nothing, the cell's rendered text is returned instead.
 */
package io.github.dalvatro.nyral.render;

import a1.m_2;

import h0.j_2;

import java.util.List;

import org.commonmark.ext.gfm.tables.TableCell;
import org.commonmark.node.SourceSpan;
import org.commonmark.renderer.text.TextContentRenderer;

import u0.h_2;

/** 按 cell 的 SourceSpans 从源码行切出原文；切不出时退回其渲染文本。 */
public final class TableCellSource {
    public static final TableCellSource INSTANCE = new TableCellSource();
    private TableCellSource() {}

    public String of(TableCell cell, List<String> lines) {
        h_2.e(cell, "cell");
        h_2.e(lines, "lines");
        List<SourceSpan> spans = cell.getSourceSpans();
        h_2.b(spans);
        if (!spans.isEmpty()) {
            StringBuilder buf = new StringBuilder();
            for (SourceSpan span : spans) {
                String line = (String) j_2.c0(lines, span.getLineIndex());
                // A span whose line lookup returns null adds nothing, and the other spans are
                // still used.
                if (line == null) continue;
                int off = span.getColumnIndex();
                int len = span.getLength();
                // The end is clamped to the line length, and an offset beyond the length skips the
                // span. For example, line "| ab |" with offset 2 and length 2 gives "ab".
                if (off <= line.length()) {
                    String seg = line.substring(off, Math.min(off + len, line.length()));
                    h_2.d(seg, "substring(...)");
                    buf.append(seg);
                }
            }
            String raw = buf.toString();
            h_2.d(raw, "toString(...)");
            String trimmed = m_2.G0(raw).toString();
            if (trimmed.length() > 0) return trimmed;
        }
        // 无源码可切时退回渲染文本
        TextContentRenderer renderer = TextContentRenderer.builder().build();
        String rendered = renderer.render(cell);
        h_2.d(rendered, "render(...)");
        return m_2.G0(rendered).toString();
    }
}
