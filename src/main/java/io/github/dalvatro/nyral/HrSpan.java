/*
 * Draws a horizontal rule as a ReplacementSpan. getSize reserves a line tall enough for the bar
 * plus padding above and below it, and draw paints a light gray bar centered on the baseline. Both
 * methods take the width from MdSpannable's table max width and fall back to 240dp when it is zero
 * or less, so the two must keep the same rule.
 */
package io.github.dalvatro.nyral;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * 水平分隔线(ReplacementSpan)。
 *
 * 本 span 在所占的那一格上绘制一条横线;宽度取 MdSpannable 的表格最大宽度,
 * 未设置时兜底 240dp。
 */
public final class HrSpan extends ReplacementSpan {

    /** 像素密度。线粗、上下留白、兜底宽度都按它从 dp 换到 px。 */
    private final float density;

    /**
     * Bar thickness in px, 1.5dp truncated: density 2 gives 3px, density 1 gives 1px.
     */
    private final int lineH;
    /** 线上下的留白。 */
    private final int padV;

    /**
     * @param density 当前对象的像素密度(`resources.displayMetrics.density`),
     *                用来把所有尺寸参数从 dp 换到 px。
     */
    public HrSpan(float density) {
        this.density = density;
        lineH = (int) (1.5f * density);
        padV = (int) (density * 9.0f);
    }

    public final float getDensity() {
        return density;
    }

    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end, Paint.FontMetricsInt fm) {
        // 行高 = 线粗加上下留白
        if (fm != null) {
            // With density 2, padV is 18 and lineH is 3, so ascent is -21 and descent is 18,
            // giving a 39px line.
            fm.ascent = -padV - lineH;
            fm.descent = padV;
            fm.top = fm.ascent;
            fm.bottom = padV;
        }
        int w = MdSpannable.INSTANCE.getTableMaxWidth();
        return w > 0 ? w : (int) (240 * density);
    }

    @Override
    public void draw(Canvas canvas,
                     CharSequence text, int start, int end,
                     float x, int top, int y, int bottom,
                     Paint paint) {
        int w = MdSpannable.INSTANCE.getTableMaxWidth();
        float endX = w > 0 ? w + x : density * 240f + x;
        int oldColor = paint.getColor();
        paint.setColor(0xFFD6D6D6); // 中性浅灰
        // The bar spans lineH/2 above and below the baseline y. The old color is restored so later
        // text drawn with this paint is not tinted.
        canvas.drawRect(x, y - lineH / 2f, endX, lineH / 2f + y, paint);
        paint.setColor(oldColor);
    }
}
