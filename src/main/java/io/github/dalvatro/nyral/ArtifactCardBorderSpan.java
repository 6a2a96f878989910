/*
 * Line-background span that outlines each non-empty line of text with a rounded rectangle, used as
 * a card border. The stroke paint is built once per span in the Ui stroke color and is 1.1 density
 * units wide. drawBackground sizes the box from the measured text, shifted right by indentPx and
 * padded outward.
 */
package io.github.dalvatro.nyral;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.LineBackgroundSpan;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ArtifactCardBorderSpan implements LineBackgroundSpan {
    private final int indentPx;
    private final Paint stroke;

    public ArtifactCardBorderSpan() {
        // Passes mask 1 to the marker constructor, which selects the default indent of 0.
        this(0, 1, null);
    }

    public final int getIndentPx() {
        return this.indentPx;
    }

    public ArtifactCardBorderSpan(int indentPx) {
        this.indentPx = indentPx;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, which keeps the rounded outline smooth.
        Paint paint = new Paint(1);
        paint.setStyle(Paint.Style.STROKE);
        // Density comes from the system resources rather than a view context, both here and when
        // drawing.
        float den = Resources.getSystem().getDisplayMetrics().density;
        paint.setStrokeWidth(1.1f * den);
        paint.setColor(Ui.INSTANCE.getSTROKE());
        this.stroke = paint;
    }

    public ArtifactCardBorderSpan(int i, int i2, DefaultConstructorMarker defaultConstructorMarker) {
        this((i2 & 1) != 0 ? 0 : i);
    }

    @Override // android.text.style.LineBackgroundSpan
    public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline, int bottom, CharSequence text, int start, int end, int lineNumber) {
        Intrinsics.checkNotNullParameter(c, "canvas");
        Intrinsics.checkNotNullParameter(p, "paint");
        Intrinsics.checkNotNullParameter(text, "text");
        float den = Resources.getSystem().getDisplayMetrics().density;
        // The box fits the measured text of this line, not the available width. A zero-width line
        // draws nothing.
        float w = p.measureText(text, start, end);
        if (w > 0.0f) {
            // Pads 6 units left and right and 4 up and down. Example with density 2, left 0,
            // indent 10 and width 100: the box runs from x -2 to 122 and from top-8 to bottom+8.
            RectF rect = new RectF((left + this.indentPx) - (6 * den), top - (4 * den), ((left + this.indentPx) + w) + (6 * den), bottom + (4 * den));
            float radius = 13 * den;
            c.drawRoundRect(rect, radius, radius, this.stroke);
        }
    }
}
