/*
 * Builds a CommonMark parser with GFM tables that keeps source spans for blocks and inline nodes.
 * SegmentSplitter and TableCellSource use these spans to map nodes back to source lines and
 * columns. Every invoke() returns a new parser.
 */
package io.github.dalvatro.nyral.render;

import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.parser.IncludeSourceSpans;
import org.commonmark.parser.Parser;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MarkdownParserFactory extends Lambda implements Function0 {
    public static final MarkdownParserFactory INSTANCE = new MarkdownParserFactory();

    public MarkdownParserFactory() {
        super(0);
    }

    @Override
    public final Parser invoke() {
        Parser parser = Parser.builder()
                .includeSourceSpans(IncludeSourceSpans.BLOCKS_AND_INLINES)
                .extensions(CollectionsKt.listOf(TablesExtension.create()))
                .build();
        return parser;
    }
}
