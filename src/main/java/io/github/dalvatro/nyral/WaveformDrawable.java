/*
 * Draws four round-capped vertical strokes laid out on a 24-unit-wide grid, with half-heights that
 * swing on sine waves offset per bar. The wave phase comes from the system uptime clock, and an
 * endless linear ValueAnimator only triggers redraws. start and stop set a wanted flag, and
 * setVisible starts or cancels the animator, so it runs only while the drawable is both visible
 * and wanted.
 */
package io.github.dalvatro.nyral;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.animation.LinearInterpolator;

/**
 * "正在播放"波形：4 根圆头竖线上下跳。
 *
 * 用法：持一个按钮专属实例，播放开始 start、结束 stop；
 * 要变色在播放开始前 setColor。
 */
public final class WaveformDrawable extends Drawable {
    /**
     * One full wave cycle and one animator loop both last 1100 ms.
     */
    public static final long PERIOD_MS = 1100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 每根竖线在 24 单位宽内的 x 位置、半高基准、振幅和相位差；
    // 半高 = (base + amp·sin(ωt+lag)) · 缩放
    private final float[] xs = {4.2f, 9.6f, 14.8f, 20.0f};
    private final float[] base = {5.4f, 6.9f, 5.2f, 6.3f};
    private final float[] amp = {2.4f, 2.0f, 2.6f, 2.2f};
    private final float[] lag = {0.0f, 1.9f, 3.9f, 1.1f};

    private final ValueAnimator animator;
    private boolean wanted; // start 上过但因不可见没转起来的，再可见时补起

    {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.BLACK);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(PERIOD_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        // The animated value is never read, and each frame only requests a redraw.
        animator.addUpdateListener(a -> invalidateSelf());
    }

    @Override public void onBoundsChange(Rect bounds) {
        // 线宽随宽度缩放
        paint.setStrokeWidth(bounds.width() / 24f * 1.8f);
    }

    @Override public void draw(Canvas c) {
        Rect b = getBounds();
        float s = b.width() / 24f, cy = b.exactCenterY();
        // The phase wraps every PERIOD_MS. At an uptime of 1375 ms the remainder is 275 ms, a
        // quarter period, so ph is π/2.
        float ph = (float) (SystemClock.uptimeMillis() % PERIOD_MS) / PERIOD_MS * 6.2831855f;
        for (int i = 0; i < xs.length; i++) {
            // At scale 2, the first bar's half-height swings between (5.4-2.4)*2 = 6px and
            // (5.4+2.4)*2 = 15.6px.
            float h = (base[i] + amp[i] * (float) Math.sin(ph + lag[i])) * s;
            float x = b.left + xs[i] * s;
            c.drawLine(x, cy - h, x, cy + h, paint);
        }
    }

    @Override public void setAlpha(int a) { paint.setAlpha(a); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); invalidateSelf(); }
    @Override @SuppressWarnings("deprecation") public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    // 内在尺寸 24dp
    @Override public int getIntrinsicWidth() { return (int) (24 * Resources.getSystem().getDisplayMetrics().density); }
    @Override public int getIntrinsicHeight() { return getIntrinsicWidth(); }

    @Override public boolean setVisible(boolean visible, boolean restart) {
        if (visible) {
            // The animator resumes only if start was called and stop has not undone it since.
            if (wanted && !animator.isStarted()) animator.start();
        } else if (animator.isStarted()) animator.cancel();
        return super.setVisible(visible, restart);
    }

    /** 开始波动 */
    public final void start() {
        wanted = true;
        // 不可见时只记意图，可见时再由 setVisible(true) 补转起来
        if (isVisible() && !animator.isStarted()) animator.start();
    }

    /** 停止波动 */
    public final void stop() {
        wanted = false;
        if (animator.isStarted()) animator.cancel();
        // One final redraw freezes the bars at the clock phase of this moment.
        invalidateSelf();
    }

    public final void setColor(int color) { paint.setColor(color); invalidateSelf(); }
    public final int getColor() { return paint.getColor(); }
}
