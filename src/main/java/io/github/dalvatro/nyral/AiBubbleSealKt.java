/*
 * Helpers for finishing streamed reply content: sealing the active content block, detecting when a
 * buffer ends in a table row, and removing lines that hold only a tool tag.
 */
package io.github.dalvatro.nyral;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

public final class AiBubbleSealKt {
    /**
     * Marks the active block done and clears it, and does nothing when no block is active or it is
     * already done. A block that never got a view and whose text is blank is removed from
     * both contentBlocks and timelineEvents.
     */
    public static final void sealCurrentContent(AiBubbleHolder $this$sealCurrentContent) {
        AiBubbleHolder.ContentBlock active = $this$sealCurrentContent.getActiveContent$app_release();
        if (active == null || active.getDone()) {
            return;
        }
        active.setDone(true);
        $this$sealCurrentContent.setActiveContent$app_release(null);
        if (active.getView() == null && StringsKt.isBlank(active.getText())) {
            $this$sealCurrentContent.getContentBlocks$app_release().remove(active);
            $this$sealCurrentContent.getTimelineEvents$app_release().remove(active);
        }
    }

    public static final boolean inTableTail(AiBubbleHolder $this$inTableTail, StringBuilder buf) {
        String s = buf.toString();
        int end = s.length();
        // Trailing newlines, carriage returns and spaces are skipped; a buffer made only of these
        // returns false.
        while (end > 0 && (s.charAt(end - 1) == '\n' || s.charAt(end - 1) == '\r' || s.charAt(end - 1) == ' ')) {
            end--;
        }
        if (!(end > 0)) {
            return false;
        }
        int nl = s.substring(0, end).lastIndexOf('\n');
        int start = nl < 0 ? 0 : nl + 1;
        String lastLine = StringsKt.trim(s.substring(start, end)).toString();
        if (!StringsKt.startsWith(lastLine, "|", false)) {
            return false;
        }
        // At least two pipes are needed: "| a | b |" has four and passes the count, while "| a"
        // has one and fails it.
        int pipes = 0;
        int i = 0;
        int length = lastLine.length();
        while (i < length) {
            int code = lastLine.charAt(i) == '|' ? 1 : 0;
            i++;
            pipes += code;
        }
        return pipes >= 2;
    }

    public static final String stripPureToolTagLines(AiBubbleHolder $this$stripPureToolTagLines, String str) {
        // Empty text, or text without '<', is returned as is. A single line becomes empty when
        // PURE_TOOL_TAG_LINE matches it.
        if (str.length() != 0 && StringsKt.contains(str, '<', false)) {
            if (!StringsKt.contains(str, '\n', false)) {
                if ($this$stripPureToolTagLines.getPURE_TOOL_TAG_LINE$app_release().matches(str)) {
                    return "";
                }
            } else {
                List<String> lines = StringsKt.split(str, new char[]{'\n'}, false, 0);
                // Multi-line text is rebuilt only when at least one line matches; otherwise the
                // original string is returned unchanged.
                for (String line : lines) {
                    if ($this$stripPureToolTagLines.getPURE_TOOL_TAG_LINE$app_release().matches(line)) {
                        // Drop every line that consists only of a tool tag.
                        ArrayList<String> kept = new ArrayList<>();
                        for (String candidate : lines) {
                            if (!$this$stripPureToolTagLines.getPURE_TOOL_TAG_LINE$app_release().matches(candidate)) {
                                kept.add(candidate);
                            }
                        }
                        return CollectionsKt.joinToString(kept, "\n", "", "", -1, "...", null);
                    }
                }
            }
        }
        return str;
    }
}
