/*
 * Draws a bitmap scaled to cover the drawable's bounds, centered and cropped, and clipped to a
 * rounded rectangle whose per-corner radii come from setCornerRadii. Alpha and color filter
 * changes go to the one paint that draw uses.
 */
package io.github.dalvatro.nyral;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.Arrays;

public final class BlurBarDrawable extends Drawable {
    private final Bitmap bmp;
    private final Paint paint;
    private final Path path;
    /**
     * Eight values as x/y radius pairs per corner, as Path.addRoundRect expects; all zero at
     * first, so corners stay square until set.
     */
    private float[] radii;

    public BlurBarDrawable(Bitmap bitmap) {
        this.bmp = bitmap;
        this.paint = new Paint(3);
        this.path = new Path();
        float[] initialRadii = new float[8];
        for (int i = 0; i < 8; i++) {
            initialRadii[i] = 0.0f;
        }
        this.radii = initialRadii;
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public final float[] getCornerRadii() {
        return this.radii;
    }

    public final void setCornerRadii(float[] cornerRadii) {
        // Arrays shorter than eight are ignored and the previous radii are kept; longer ones are
        // cut to their first eight. A redraw is requested either way.
        if (cornerRadii.length >= 8) {
            float[] copyOf = Arrays.copyOf(cornerRadii, 8);
            this.radii = copyOf;
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // Bounds and bitmap sizes are floored at 1 so the scale division below never divides by
        // zero.
        int bmpHeight = 1;
        int width = getBounds().width();
        if (width < 1) {
            width = 1;
        }
        int height = getBounds().height();
        if (height < 1) {
            height = 1;
        }
        float bmpWidth = (float) (this.bmp.getWidth() < 1 ? 1 : this.bmp.getWidth());
        if (this.bmp.getHeight() >= 1) {
            bmpHeight = this.bmp.getHeight();
        }
        // Scale the bitmap to cover the bounds (center-crop)
        float max = Math.max(((float) width) / bmpWidth, ((float) height) / ((float) bmpHeight));
        // Example: bounds 200x100 with a 100x100 bitmap gives scale 2 and a 200x200 result, so
        // left 0 and top -50 crop 50px top and bottom.
        int scaledWidth = (int) (bmpWidth * max);
        int scaledHeight = (int) (max * ((float) bmpHeight));
        int left = getBounds().left + (width - scaledWidth) / 2;
        int top = getBounds().top + (height - scaledHeight) / 2;
        this.path.reset();
        this.path.addRoundRect(new RectF(getBounds()), this.radii, Path.Direction.CW);
        // Save and restore keep the clip from affecting later drawing on the same canvas.
        canvas.save();
        canvas.clipPath(this.path);
        canvas.drawBitmap(this.bmp, (Rect) null, new Rect(left, top, left + scaledWidth, top + scaledHeight), this.paint);
        canvas.restore();
    }
}
