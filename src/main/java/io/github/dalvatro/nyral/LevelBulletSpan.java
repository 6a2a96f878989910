/*
 * A leading-margin span that draws a filled circle on a paragraph's first line, shifted right by
 * two space widths per nesting level. Every line of the paragraph reserves a margin of twice
 * gapWidth, and a radius of zero or less draws nothing.
 */
package io.github.dalvatro.nyral;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** 按嵌套级别缩进的圆点。只在段落首行画点,续行不画。 */
public final class LevelBulletSpan implements LeadingMarginSpan {
    private final int gapWidth, indentLevel, color, bulletRadius;

    public LevelBulletSpan(int gapWidth, int indentLevel, int color, int bulletRadius) {
        this.gapWidth = gapWidth;
        this.indentLevel = indentLevel;
        this.color = color;
        this.bulletRadius = bulletRadius;
    }

    public LevelBulletSpan(int gapWidth, int indentLevel, int color, int bulletRadius, int mask, DefaultConstructorMarker marker) {
        // Bit 4 of mask forces opaque black, and bit 8 forces radius 4.
        this(gapWidth, indentLevel, (mask & 4) != 0 ? 0xFF000000 : color, (mask & 8) != 0 ? 4 : bulletRadius);
    }

    @Override public int getLeadingMargin(boolean first) {
        // The margin does not grow with indentLevel, so deeper bullets move into text space unless
        // gapWidth is large enough.
        return 2 * gapWidth;
    }

    @Override public void drawLeadingMargin(Canvas c, Paint p,
                                            int x, int dir, int top, int baseline, int bottom,
                                            CharSequence text, int start, int end, boolean first,
                                            Layout layout) {
        if (bulletRadius > 0 && first) {
            // With a space 6px wide, level 2 shifts by 2 × 12 = 24px.
            float indent = indentLevel > 0 ? p.measureText("  ") * indentLevel : 0;
            // dir is -1 for right-to-left text, which moves the center left of x.
            float cx = (indent + gapWidth) * dir + x;
            // The center is the vertical middle of the line.
            float cy = (top + bottom) / 2f;
            int oldColor = p.getColor();
            p.setColor(color);
            c.drawCircle(cx, cy, bulletRadius, p);
            p.setColor(oldColor);
        }
    }
}
