/*
 * Checks how SegmentSplitter cuts Markdown text, parsed with the parser from
 * MarkdownParserFactory, into segments: a pipe table set off by blank lines becomes its own Table
 * segment keyed by its exact source, between Text runs.
 */
package io.github.dalvatro.nyral.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SegmentSplitterTest {
    private List<MarkdownSegment> split(String text) {
        return SegmentSplitter.INSTANCE.split(MarkdownParserFactory.INSTANCE.invoke(), text);
    }

    @Test
    public void tableBecomesItsOwnSegmentBetweenTextRuns() {
        String table = "| a | b |\n|---|---|\n| 1 | 2 |";
        List<MarkdownSegment> segments = split("Intro line\n\n" + table + "\n\nAfter");

        assertEquals(3, segments.size());
        // Of the two newlines before the table, the run before it keeps only one, and the run
        // after keeps none.
        assertEquals("Intro line\n", ((MarkdownSegment.Text) segments.get(0)).getText());
        MarkdownSegment.Table t = (MarkdownSegment.Table) segments.get(1);
        assertEquals(table, t.getSourceKey());
        assertEquals("After", ((MarkdownSegment.Text) segments.get(2)).getText());
    }

    @Test
    public void blankTextGivesNoSegmentsAndPlainTextOneRun() {
        assertTrue(split("  \n ").isEmpty());
        // Pipes without a separator row such as |---| do not make a table, so the whole input
        // stays one Text run.
        List<MarkdownSegment> plain = split("a | b\nno separator row");
        assertEquals(1, plain.size());
        assertTrue(plain.get(0) instanceof MarkdownSegment.Text);
    }
}
