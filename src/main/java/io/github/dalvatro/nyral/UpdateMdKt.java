/*
 * Prepares release notes for display on UpdateActivity. cleanBody drops leading blank lines from a
 * Release body and a first line that repeats the release name or tag. markdown walks text line by
 * line into a SpannableStringBuilder, handling headings, bullets and quotes itself. It passes each
 * line's text to appendInline, which applies inlineRe and attaches urlSpan links that call back
 * into the activity. shortDate stands alone and only reshapes a timestamp; the compiled inlineRe
 * is the only shared state.
 */
package io.github.dalvatro.nyral;

import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// ───────────────────────────────────────────────────────────────────────────────
// 变更日志展示：去头、清洗、原生行内渲染 **strong** / `code` / [text](url)；日期取短格式
// ───────────────────────────────────────────────────────────────────────────────
public final class UpdateMdKt {
    /**
     * appendInline relies on these group numbers: 1 is the text inside double asterisks (lazy, so
     * "**a** and **b**" gives two matches), 2 the text between backticks, 3 and 4 the link text
     * and a target without whitespace or ")".
     */
    private static final kotlin.text.Regex inlineRe = new kotlin.text.Regex("\\*\\*(.+?)\\*\\*|`([^`]+)`|\\[([^\\]]+)\\]\\(([^)\\s]+)\\)");

    /**
     * 清洗 release body：去掉开头的空行；若首行只是重复发布名或 tag（可带 # 前缀、v 前缀或括号说明），
     * 则连同其后的空行一并去掉。
     */
    public static final String cleanBody(UpdateActivity activity, UpdateChecker.Release r) {
        String normalized = kotlin.text.StringsKt.replace(kotlin.text.StringsKt.replace(r.getBody(), "\r\n", "\n", false), "\r", "\n", false);
        ArrayList lines = (ArrayList) kotlin.collections.CollectionsKt.toMutableList((java.util.Collection) kotlin.text.StringsKt.split(normalized, new String[]{"\n"}, false, 0));
        /* 去掉开头连续的空行。 */
        while (!lines.isEmpty() && kotlin.text.StringsKt.isBlank((CharSequence) kotlin.collections.CollectionsKt.first(lines))) {
            lines.remove(0);
        }
        // A body of only blank lines comes back as the original string, not as an empty one.
        if (lines.isEmpty()) {
            return r.getBody();
        }
        /* 首行归一化：去空白与 # 前缀、小写、截去括号部分并去掉开头的 v。 */
        // The first commit applied one more renamed one-argument string step after the second
        // trim; its call sites do not show which one, so it is left out here and below (README).
        String lastNorm = kotlin.text.StringsKt.trim((kotlin.text.StringsKt.trim(kotlin.text.StringsKt.trimStart(kotlin.text.StringsKt.trim((String) kotlin.collections.CollectionsKt.first(lines)).toString(), '#')).toString())).toString().toLowerCase(Locale.ROOT);
        String beforeParen = kotlin.text.StringsKt.substringBefore(lastNorm, '\uff08', lastNorm);
        String tags = kotlin.text.StringsKt.removePrefix(kotlin.text.StringsKt.trim(kotlin.text.StringsKt.substringBefore(beforeParen, '(', beforeParen)).toString(), "v");
        Iterable tagVersion = kotlin.collections.CollectionsKt.listOf(new String[]{r.getName(), r.getTag()});
        List normalizedTagVersions = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(tagVersion, 10));
        for (Object item : tagVersion) {
            String it = (String) item;
            // Without the unread step left out above, as in the first line's normalisation.
            normalizedTagVersions.add(kotlin.text.StringsKt.removePrefix((kotlin.text.StringsKt.trim(it).toString()).toLowerCase(Locale.ROOT), "v"));
        }
        List compareKeys = new ArrayList();
        for (Object element : normalizedTagVersions) {
            String key = (String) element;
            // Empty keys are dropped so a release with no name or tag cannot match a first line
            // that normalizes to an empty string.
            if (key.length() > 0 && !kotlin.text.StringsKt.contains(key, " ", false)) {
                compareKeys.add(element);
            }
        }
        /* 首行与去 v 后的发布名或 tag 一致时，剥去首行并清除其后的空行。 */
        if (compareKeys.contains(tags)) {
            lines.remove(0);
            while (!lines.isEmpty() && kotlin.text.StringsKt.isBlank((CharSequence) kotlin.collections.CollectionsKt.first(lines))) {
                lines.remove(0);
            }
        }
        return kotlin.collections.CollectionsKt.joinToString(lines, "\n", "", "", -1, "...", null);
    }

    /**
     * 将发布说明 markdown 渲染为 Android 可显示 spannable。
     */
    public static final CharSequence markdown(UpdateActivity activity, String src) {
        SpannableStringBuilder b = new SpannableStringBuilder();
        String normalized = kotlin.text.StringsKt.replace(kotlin.text.StringsKt.replace(src, "\r\n", "\n", false), "\r", "\n", false);
        /* 开始段落：日志开头不前导换行。 */
        boolean start = true;
        List<String> lines = (List<String>) kotlin.text.StringsKt.split(normalized, new String[]{"\n"}, false, 0);
        for (String line : lines) {
            String s = kotlin.text.StringsKt.trimEnd(line).toString();
            if (kotlin.text.StringsKt.isBlank(s)) {
                /* 空行哨兵换行（仅在有内容且非连续）。 */
                if (!start && (b.length() == 0 || b.charAt(b.length() - 1) != '\n')) {
                    b.append("\n");
                }
            } else {
                /* 段落哨兵换行（避免在新块前加粘连）。 */
                if (!start && (b.length() == 0 || b.charAt(b.length() - 1) != '\n')) {
                    b.append("\n");
                }
                // The pattern takes one to six # followed by whitespace; "#Title" and seven #s
                // fall through. Headings are tested first, so "# - x" is a heading, not a bullet.
                Pattern headingPattern = Pattern.compile("^#{1,6}\\s+");
                kotlin.text.MatchResult heading = new kotlin.text.Regex(headingPattern).find(s, 0);
                boolean bullet = kotlin.text.StringsKt.startsWith(s, "- ", false) || kotlin.text.StringsKt.startsWith(s, "* ", false) || kotlin.text.StringsKt.startsWith(s, "+ ", false);
                boolean quote = kotlin.text.StringsKt.startsWith(s, "> ", false);
                if (heading != null) {
                    /* 去掉标题的 # 前缀及其后的空白。 */
                    String title = s.substring(heading.getRange().getLast() + 1);
                    int start2 = b.length();
                    appendInline(activity, b, title);
                    // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE and StyleSpan(1) is bold; exclusive
                    // bounds keep later text from inheriting bold or the larger size, while inline
                    // spans added by appendInline nest inside.
                    b.setSpan(new StyleSpan(1), start2, b.length(), 33);
                    b.setSpan(new RelativeSizeSpan(1.06f), start2, b.length(), 33);
                } else if (bullet) {
                    b.append("· ");
                    /* 两字节前缀剥离来自上方 startsWith 结果。 */
                    String substring = s.substring(2);
                    appendInline(activity, b, kotlin.text.StringsKt.trim(substring).toString());
                } else if (quote) {
                    int start3 = b.length();
                    /* 两字节前缀（"> "）剥离来自上方 startsWith 结果。 */
                    String substring2 = s.substring(2);
                    appendInline(activity, b, kotlin.text.StringsKt.trim(substring2).toString());
                    b.setSpan(new ForegroundColorSpan(Ui.INSTANCE.getSUB()), start3, b.length(), 33);
                } else {
                    appendInline(activity, b, s);
                }
                start = false;
            }
        }
        return b;
    }

    /**
     * 将 ISO 时间戳转为本地日期；解析失败时取前 10 个字符。
     */
    public static final String shortDate(UpdateActivity activity, String s) {
        String it = s;
        Object parsed;
        // Instant.parse needs a full ISO-8601 instant; the date is taken in the device's zone, so
        // it can differ by a day from the string's first ten characters.
        try {
            parsed = Instant.parse(it).atZone(ZoneId.systemDefault()).toLocalDate().toString();
        } catch (Throwable e) {
            parsed = new kotlin.Result.Failure(e);
        }
        if (!(parsed instanceof kotlin.Result.Failure)) {
            return (String) parsed;
        }
        // The fallback keeps at most ten characters, the length of a yyyy-MM-dd prefix; shorter
        // strings come back whole.
        return s.length() >= 10 ? s.substring(0, 10) : s;
    }

    /**
     * Taps pass the link target as written to openUrl$app_release; the color is read in
     * updateDrawState, so each redraw uses the current PRIMARY, and the span keeps the activity
     * reachable as long as the text holds it.
     */
    private static final ClickableSpan urlSpan(final UpdateActivity activity, final String url) {
        /* 文字颜色取当前主题的 PRIMARY，不加下划线。 */
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                activity.openUrl$app_release(url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Ui.INSTANCE.getPRIMARY());
                ds.setUnderlineText(false);
            }
        };
    }

    private static final void appendInline(final UpdateActivity activity, SpannableStringBuilder b, String s) {
        kotlin.sequences.Sequence matches = inlineRe.findAll(s, 0);
        // i marks the first character of s not yet copied; gaps between matches are appended
        // plain, and unmatched markup such as a lone "**" stays literal. "**a** `b`" yields bold
        // "a", plain " " and monospace "b".
        int i = 0;
        java.util.Iterator iterator = matches.iterator();
        while (iterator.hasNext()) {
            kotlin.text.MatchResult mr = (kotlin.text.MatchResult) iterator.next();
            if (mr.getRange().getFirst() > i) {
                String substring = s.substring(i, mr.getRange().getFirst());
                b.append((CharSequence) substring);
            }
            List g = (List) mr.getGroupValues();
            // Groups 1 and 2 need at least one character when their alternative matches, so a
            // non-empty test picks the case and anything else is a link.
            if (((CharSequence) g.get(1)).length() > 0) {
                int start = b.length();
                b.append((CharSequence) g.get(1));
                b.setSpan(new StyleSpan(1), start, b.length(), 33);
            } else if (((CharSequence) g.get(2)).length() > 0) {
                int start2 = b.length();
                b.append((CharSequence) g.get(2));
                b.setSpan(new TypefaceSpan("monospace"), start2, b.length(), 33);
                /* 低透明度的黑色底标出行内代码。 */
                b.setSpan(new BackgroundColorSpan(335544320), start2, b.length(), 33);
            } else {
                int start3 = b.length();
                b.append((CharSequence) g.get(3));
                b.setSpan(urlSpan(activity, (String) g.get(4)), start3, b.length(), 33);
            }
            i = mr.getRange().getLast() + 1;
        }
        // Text after the last match, or all of s when nothing matched, is appended here.
        if (i < s.length()) {
            String substring2 = s.substring(i);
            b.append((CharSequence) substring2);
        }
    }
}
