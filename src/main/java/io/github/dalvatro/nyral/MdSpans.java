/*
 * Holds a paragraph's display text and its list of inline spans, as a fixed pair of references
 * whose toString reports sizes rather than content.
 */
package io.github.dalvatro.nyral;

import java.util.List;

/** Display text of a markdown paragraph together with its inline spans. */
public final class MdSpans {

    private final String displayText;
    private final List<MdSpan> spans;

    /**
     * Both arguments are stored as given, without copying or null checks.
     */
    public MdSpans(String displayText, List<MdSpan> spans) {
        this.displayText = displayText;
        this.spans = spans;
    }

    public final String getDisplayText() {
        return displayText;
    }

    public final List<MdSpan> getSpans() {
        return spans;
    }

    @Override
    public String toString() {
        return "MdSpans(text=" + displayText.length() + "ch, spans=" + spans.size() + ")";
    }
}
