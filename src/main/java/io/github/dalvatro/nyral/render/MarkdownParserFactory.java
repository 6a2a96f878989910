/*
 * Builds a CommonMark parser with GFM tables that keeps source spans for blocks and inline nodes.
 * SegmentSplitter and TableCellSource use these spans to map nodes back to source lines and
 * columns. Every invoke() returns a new parser.
 */
package io.github.dalvatro.nyral.render;

import android.support.v4.media.session.b_2;

import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.parser.IncludeSourceSpans;
import org.commonmark.parser.Parser;

import t0.a_2;

import u0.i_2;

final class MarkdownParserFactory extends i_2 implements a_2 {
    public static final MarkdownParserFactory INSTANCE = new MarkdownParserFactory();

    public MarkdownParserFactory() {
        super(0);
    }

    @Override
    public final Parser invoke() {
        Parser parser = Parser.builder()
                .includeSourceSpans(IncludeSourceSpans.BLOCKS_AND_INLINES)
                .extensions(b_2.v(TablesExtension.create()))
                .build();
        return parser;
    }
}
