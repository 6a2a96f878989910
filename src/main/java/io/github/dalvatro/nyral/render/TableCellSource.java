/*
 * Gives the text of one table cell. lines must be indexed the same way as the parser's source
 * spans, and the result is always trimmed (StringsKt.trim) before it is returned. When no spans exist
 * or the slices come to nothing, the cell's rendered text is returned instead.
 */
package io.github.dalvatro.nyral.render;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.List;

import org.commonmark.ext.gfm.tables.TableCell;
import org.commonmark.node.SourceSpan;
import org.commonmark.renderer.text.TextContentRenderer;

import kotlin.jvm.internal.Intrinsics;

/** 按 cell 的 SourceSpans 从源码行切出原文；切不出时退回其渲染文本。 */
public final class TableCellSource {
    public static final TableCellSource INSTANCE = new TableCellSource();
    private TableCellSource() {}

    public String of(TableCell cell, List<String> lines) {
        Intrinsics.checkNotNullParameter(cell, "cell");
        Intrinsics.checkNotNullParameter(lines, "lines");
        List<SourceSpan> spans = cell.getSourceSpans();
        Intrinsics.checkNotNull(spans);
        if (!spans.isEmpty()) {
            StringBuilder buf = new StringBuilder();
            for (SourceSpan span : spans) {
                String line = (String) CollectionsKt.getOrNull(lines, span.getLineIndex());
                // A span whose line lookup returns null adds nothing, and the other spans are
                // still used.
                if (line == null) continue;
                int off = span.getColumnIndex();
                int len = span.getLength();
                // The end is clamped to the line length, and an offset beyond the length skips the
                // span. For example, line "| ab |" with offset 2 and length 2 gives "ab".
                if (off <= line.length()) {
                    String seg = line.substring(off, Math.min(off + len, line.length()));
                    Intrinsics.checkNotNullExpressionValue(seg, "substring(...)");
                    buf.append(seg);
                }
            }
            String raw = buf.toString();
            Intrinsics.checkNotNullExpressionValue(raw, "toString(...)");
            String trimmed = StringsKt.trim(raw).toString();
            if (trimmed.length() > 0) return trimmed;
        }
        // 无源码可切时退回渲染文本
        TextContentRenderer renderer = TextContentRenderer.builder().build();
        String rendered = renderer.render(cell);
        Intrinsics.checkNotNullExpressionValue(rendered, "render(...)");
        return StringsKt.trim(rendered).toString();
    }
}
