/*
 * A stateless singleton whose fix method copies the input once into a builder sized slightly
 * larger than the input, changing only the text around ** markers.
 */
package io.github.dalvatro.nyral.render;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

/** 修 CJK 加粗：`**` 与「中文/全角标点」相邻时插入 U+200B（零宽空格）。
 *  返回新串；单遍 O(n)。 */
public final class CjkEmphasisFix {
    public static final CjkEmphasisFix INSTANCE = new CjkEmphasisFix();

    private static final Regex PUNCT = new Regex(
            "[\\u3000-\\u303f\\uff01-\\uff20\\uff3b-\\uff40\\uff5b-\\uff65" +
            "\\u2018\\u2019\\u201c\\u201d\\u2026\\u2014\\u00b7]");
    private CjkEmphasisFix() {}

    public String fix(String text) {
        // When this check fails, the same string instance is returned and nothing is copied.
        if (!StringsKt.contains(text, "**", false)) return text;
        StringBuilder out = new StringBuilder(text.length() + 8);
        int n = text.length(), i = 0;
        while (i < n) {
            // For a matched marker, the characters at i-1 and i+2 are tested, and i then jumps
            // past both asterisks, so *** is read as ** followed by a single *. For example, X**Y
            // where only X passes PUNCT becomes X, U+200B, **, Y.
            if (StringsKt.startsWith(text, "**", i, false)) {
                boolean before = i > 0 && PUNCT.matches(String.valueOf(text.charAt(i - 1)));
                int j = i + 2; // j = ** 之后的位置
                boolean after = j < n && PUNCT.matches(String.valueOf(text.charAt(j)));
                if (before) out.append('\u200b');
                out.append("**");
                if (after) out.append('\u200b');
                i = j;
            } else {
                out.append(text.charAt(i));
                i++;
            }
        }
        return out.toString();
    }
}
