/*
 * Fades in the tail of a new bubble's text. applyInkAlpha walks a view tree and calls paintInk on
 * every TextView it finds. paintInk removes the previous InkSpan and, while alpha is below 1, lays
 * a new one over the last inkChars characters. That span uses the view's current text color with
 * the given alpha. Bubbles tagged tag_cell_new fade as a whole, and at full alpha all spans are
 * dropped.
 */
package io.github.dalvatro.nyral;

import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 新入场气泡尾部「墨色渐显」:绘制侧 InkSpan(ForegroundColorSpan)——每次
 *  fraction 变化后清旧 span 重铺,尾部 inkChars 个字符以半透字色绘制,
 *  区间外不含 span → 沿用原字色。尺度以字符计。 */
public final class InkFadeKt {

    public static final float INK_FROM_ALPHA = 0.28f;
    public static final int INK_CHARS = 12;

    /**
     * Alpha is the top byte of an ARGB int, and RGB_MASK keeps the low three bytes.
     */
    private static final int A_MAX = 0xff, SHIFT = 24, RGB_MASK = 0xffffff;

    // 递归只在子 View——仅 TextView 叶子挂前景色 span,ViewGroup 纯容器不落 span,
    // 其他 View 一律跳过
    public static void applyInkAlpha(View v, int inkChars, float alpha) {
        if (v instanceof TextView tv) {
            // 带 tag_cell_new 标记的气泡整段渐显;标记在收敛到满 alpha 时摘去。
            boolean whole = Boolean.TRUE.equals(tv.getTag(R.id.tag_cell_new));
            // The tag is cleared only once alpha reaches 1, so later calls on the same view tint
            // just the tail.
            if (whole && alpha >= 1.0f) tv.setTag(R.id.tag_cell_new, null);
            paintInk(tv, whole ? Integer.MAX_VALUE : inkChars, alpha);
        } else if (v instanceof ViewGroup g) {
            for (int i = 0, n = g.getChildCount(); i < n; i++) applyInkAlpha(g.getChildAt(i), inkChars, alpha);
        }
    }

    private static void paintInk(TextView tv, int inkChars, float alpha) {
        Spannable sp = tv.getText() instanceof Spannable s ? s : null;
        if (sp == null || sp.length() <= 0) return;
        // With 30 characters and inkChars 12, start is 18. Integer.MAX_VALUE clamps start to 0,
        // which covers the whole text.
        int n = sp.length(), start = Math.max(0, n - inkChars);
        Object[] ex = sp.getSpans(0, n, ForegroundColorSpan.class);
        // Iterates over a copy while removing spans. Only InkSpan instances are removed, so other
        // foreground color spans stay.
        for (var s : new ArrayList<Object>(Arrays.asList(ex)))
            if (s instanceof InkSpan) sp.removeSpan(s);
        if (alpha < 1.0f) {
            // Alpha 0.28 gives 71, which becomes the alpha byte over the text's RGB.
            int a = (int)(A_MAX * Math.max(0f, Math.min(alpha, 1f)));
            sp.setSpan(new InkSpan(a << SHIFT | (tv.getCurrentTextColor() & RGB_MASK)), start, n, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.invalidate();
        }
    }

    public static void applyInkAlpha(List<? extends View> views, int inkChars, float alpha) {
        for (var v : views) applyInkAlpha(v, inkChars, alpha);
    }
}
