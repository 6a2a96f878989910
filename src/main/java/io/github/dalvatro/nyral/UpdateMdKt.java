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
    private static final a1.k_2 inlineRe = new a1.k_2("\\*\\*(.+?)\\*\\*|`([^`]+)`|\\[([^\\]]+)\\]\\(([^)\\s]+)\\)");

    /**
     * 清洗 release body：去掉开头的空行；若首行只是重复发布名或 tag（可带 # 前缀、v 前缀或括号说明），
     * 则连同其后的空行一并去掉。
     */
    public static final String cleanBody(UpdateActivity activity, UpdateChecker.Release r) {
        String normalized = a1.u_2.Q(a1.u_2.Q(r.getBody(), "\r\n", "\n"), "\r", "\n");
        ArrayList lines = h0.j_2.p0(a1.m_2.u0(normalized, new String[]{"\n"}));
        /* 去掉开头连续的空行。 */
        while (!lines.isEmpty() && a1.m_2.h0((CharSequence) h0.j_2.a0(lines))) {
            lines.remove(0);
        }
        // A body of only blank lines comes back as the original string, not as an empty one.
        if (lines.isEmpty()) {
            return r.getBody();
        }
        /* 首行归一化：去空白与 # 前缀、小写、截去括号部分并去掉开头的 v。 */
        String lastNorm = a1.m_2.G0(a1.m_2.r0(a1.m_2.G0(a1.m_2.L0(a1.m_2.G0((String) h0.j_2.a0(lines)).toString(), '#')).toString())).toString().toLowerCase(Locale.ROOT);
        String tags = a1.m_2.p0(a1.m_2.G0(a1.m_2.C0(a1.m_2.C0(lastNorm, '\uff08'), '(')).toString(), "v");
        Iterable tagVersion = h0.k_2.J(new String[]{r.getName(), r.getTag()});
        List normalizedTagVersions = new ArrayList(h0.l_2.O(tagVersion));
        for (Object item : tagVersion) {
            String it = (String) item;
            normalizedTagVersions.add(a1.m_2.p0(a1.m_2.r0(a1.m_2.G0(it).toString()).toLowerCase(Locale.ROOT), "v"));
        }
        List compareKeys = new ArrayList();
        for (Object element : normalizedTagVersions) {
            String key = (String) element;
            // Empty keys are dropped so a release with no name or tag cannot match a first line
            // that normalizes to an empty string.
            if (key.length() > 0 && !a1.m_2.U(key, " ", false)) {
                compareKeys.add(element);
            }
        }
        /* 首行与去 v 后的发布名或 tag 一致时，剥去首行并清除其后的空行。 */
        if (compareKeys.contains(tags)) {
            lines.remove(0);
            while (!lines.isEmpty() && a1.m_2.h0((CharSequence) h0.j_2.a0(lines))) {
                lines.remove(0);
            }
        }
        return h0.j_2.f0(lines, "\n", null, 62);
    }

    /**
     * 将发布说明 markdown 渲染为 Android 可显示 spannable。
     */
    public static final CharSequence markdown(UpdateActivity activity, String src) {
        SpannableStringBuilder b = new SpannableStringBuilder();
        String normalized = a1.u_2.Q(a1.u_2.Q(src, "\r\n", "\n"), "\r", "\n");
        /* 开始段落：日志开头不前导换行。 */
        boolean start = true;
        List<String> lines = (List<String>) a1.m_2.u0(normalized, new String[]{"\n"});
        for (String line : lines) {
            String s = a1.m_2.I0(line).toString();
            if (a1.m_2.h0(s)) {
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
                Matcher matcher = headingPattern.matcher(s);
                a1.g_2 heading = m2.h_2.a(matcher, 0, s);
                boolean bullet = a1.u_2.S(s, "- ", false) || a1.u_2.S(s, "* ", false) || a1.u_2.S(s, "+ ", false);
                boolean quote = a1.u_2.S(s, "> ", false);
                if (heading != null) {
                    /* 去掉标题的 # 前缀及其后的空白。 */
                    String title = s.substring(heading.b().b + 1);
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
                    appendInline(activity, b, a1.m_2.G0(substring).toString());
                } else if (quote) {
                    int start3 = b.length();
                    /* 两字节前缀（"> "）剥离来自上方 startsWith 结果。 */
                    String substring2 = s.substring(2);
                    appendInline(activity, b, a1.m_2.G0(substring2).toString());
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
            parsed = new g0.d_2(e);
        }
        if (g0.e_2.a(parsed) == null) {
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
        a1.c_2 matches = a1.k_2.c(inlineRe, s);
        // i marks the first character of s not yet copied; gaps between matches are appended
        // plain, and unmatched markup such as a lone "**" stays literal. "**a** `b`" yields bold
        // "a", plain " " and monospace "b".
        int i = 0;
        z0.f_2 iterator = new z0.f_2(matches);
        while (iterator.hasNext()) {
            a1.g_2 mr = (a1.g_2) iterator.next();
            if (mr.b().a > i) {
                String substring = s.substring(i, mr.b().a);
                b.append((CharSequence) substring);
            }
            a1.f_2 g = (a1.f_2) mr.a();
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
            i = mr.b().b + 1;
        }
        // Text after the last match, or all of s when nothing matched, is appended here.
        if (i < s.length()) {
            String substring2 = s.substring(i);
            b.append((CharSequence) substring2);
        }
    }
}
