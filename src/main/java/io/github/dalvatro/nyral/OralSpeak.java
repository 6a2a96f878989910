/*
 * Flattens markdown-style reply text into plain spoken text in one ordered pass through run:
 * markers are stripped, table lines dropped, a leading self-introduction cut, REPLACE swaps and
 * punctuation changes applied, and whitespace squeezed. All patterns are compiled once in the
 * static block, and the object keeps no state between calls.
 */
package io.github.dalvatro.nyral;

import java.util.List;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

/**
 * 口语化 + 结构压缩：清掉 markdown 标题/列表符/表格行，冒号、破折号转逗号，分号转句号，文书词转口播词。
 */
public final class OralSpeak {
    public static final OralSpeak INSTANCE;

    private static final List<Pair<String, String>> REPLACE;

    private static final Regex BULLET;

    private static final Regex HEADING;

    private static final Regex SELF_INTRO;

    private static final Regex TABLE_BLOCK;

    private static final Regex TABLE_TAIL;

    private OralSpeak() {
        super();
    }

    /**
     * True if any line starts with optional whitespace and '|', or ends with '|' and optional
     * whitespace.
     */
    public final boolean containsTable(String raw) {
        return ((TABLE_BLOCK.containsMatchIn(raw) ? 1 : 0) | (TABLE_TAIL.containsMatchIn(raw) ? 1 : 0)) != 0;
    }

    public final String run(String raw) {
        String step = StringsKt.trim(raw).toString();
        if (step.length() == 0) {
            return step;
        }
        // Heading and bullet markers are stripped before '*' is deleted, so BULLET can still see a
        // '*' bullet. It needs whitespace after the marker, so a line like '**bold**' is left for
        // the next step.
        step = HEADING.replace(step, "");
        step = BULLET.replace(step, "");
        step = StringsKt.replace(step, "*", "", false);
        step = StringsKt.replace(step, "`", "", false);
        // Row text is removed but its newlines stay, so a table leaves empty lines for the
        // collapse that follows.
        if (containsTable(step)) {
            step = TABLE_BLOCK.replace(TABLE_TAIL.replace(step, ""), "");
            step = Pattern.compile("\\n{3,}").matcher(step).replaceAll("\n");
        }
        // The pattern is not MULTILINE, so only a match at the very start of the text is removed.
        step = SELF_INTRO.replace(step, "");
        for (Pair<String, String> r : REPLACE) {
            step = StringsKt.replace(step, r.getFirst(), r.getSecond(), false);
        }
        // Only a doubled U+2014 dash becomes a comma; a single one stays.
        step = StringsKt.replace(step, "\u2014\u2014", "\uFF0C", false);
        step = StringsKt.replace(step, "\uFF1A", "\uFF0C", false);
        step = StringsKt.replace(step, ":", "\uFF0C", false);
        step = StringsKt.replace(step, "\uFF1B", "\u3002", false);
        // Spaces and tabs shrink to one space and newline runs to one, so no empty lines survive.
        step = Pattern.compile("[ \\t]+").matcher(step).replaceAll(" ");
        final Pattern blankLines = Pattern.compile("\\n{2,}");
        step = blankLines.matcher(step).replaceAll("\n");
        return StringsKt.trim(step).toString();
    }

    static {
        INSTANCE = new OralSpeak();
        REPLACE = CollectionsKt.listOf(
            new Pair<>("\u7efc\u4e0a\u6240\u8ff0", "\u6240\u4ee5"),
            new Pair<>("\u9700\u8981\u6ce8\u610f\u7684\u662f", "\u4e0d\u8fc7"),
            new Pair<>("\u503c\u5f97\u4e00\u63d0\u7684\u662f", "\u5bf9\u4e86"),
            new Pair<>("\u603b\u800c\u8a00\u4e4b", "\u603b\u4e4b"),
            new Pair<>("\u4e0e\u6b64\u540c\u65f6", "\u540c\u65f6"),
            new Pair<>("\u6b64\u5916", "\u53e6\u5916"),
            new Pair<>("\u56e0\u6b64", "\u6240\u4ee5"),
            new Pair<>("\u4f46\u662f", "\u4e0d\u8fc7"),
            new Pair<>("\u7136\u800c", "\u4e0d\u8fc7"),
            new Pair<>("\u5e76\u4e14", "\u800c\u4e14"),
            new Pair<>("\u4ee5\u53ca", "\u548c"),
            new Pair<>("\u8fdb\u884c", "\u505a"),
            new Pair<>("\u5982\u679c\u60a8", "\u4f60\u8981\u662f"),
            new Pair<>("\u60a8", "\u4f60"),
            new Pair<>("\u8bf7\u7a0d\u7b49", "\u7b49\u4e00\u4e0b"),
            new Pair<>("\u4ee5\u4e0b", "\u8fd9\u51e0\u4e2a"),
            new Pair<>("\u76ee\u524d", "\u73b0\u5728"),
            new Pair<>("\u975e\u5e38", "\u633a"),
            new Pair<>("\u6781\u5176", "\u7279\u522b")
        );
        RegexOption multiline = RegexOption.MULTILINE;
        BULLET = new Regex("^\\s*(?:[-*\u2022\u00b7]|\\d+[.\u3001)])\\s+", multiline);
        HEADING = new Regex("^\\s*#{1,6}\\s*", multiline);
        SELF_INTRO = new Regex("^\\s*\u6211\u662f\\s*Nyral\\s*[\uFF0C,\uFF1A:]\\s*");
        TABLE_BLOCK = new Regex("(?m)^\\s*\\|.*$");
        TABLE_TAIL = new Regex("(?m)^.*\\|\\s*$");
    }
}
