/*
 * Draws five white rounded bars in place of a span of text, sized from the given density. While
 * playing, their heights follow the phase of a WaveState shared with other spans. Otherwise all
 * bars stay at the minimum height.
 */
package io.github.dalvatro.nyral;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * 嵌在 TextView 文字里的波形：5 根白色圆角竖条，不播放时等高，
 * 播放中按共享的 WaveState 相位起伏。
 */
public final class WaveSpan extends ReplacementSpan {
    private final WaveState state;
    private final boolean playing;
    private final float density;
    private final Paint p;

    public WaveSpan(WaveState state, boolean playing, float density) {
        this.state = state;
        this.playing = playing;
        this.density = density;
        p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFFFFF);
        p.setStyle(Paint.Style.FILL);
    }

    private int dp(int d) { return (int) (d * density); }

    @Override public int getSize(Paint paint, CharSequence text, int start, int end,
                                 Paint.FontMetricsInt fm) {
        // The span reserves 26dp whatever the text. At density 2 that is 52px, which holds 5 bars
        // of 6px plus 4 gaps of 4.5px, 48px in total.
        return dp(26);
    }

    @Override public void draw(Canvas canvas, CharSequence text, int start, int end,
                               float x, int top, int y, int bottom, Paint paint) {
        float w = dp(3), gap = dp(2) + .5f, hMin = dp(6), hAmp = playing ? dp(8) : 0f;
        float cy = (top + bottom) / 2f, r = dp(1) + .5f;
        // 用 p 自己的颜色，不跟随 paint
        double ph = state.getPhase() * Math.PI * 2;
        for (int i = 0; i < 5; i++) {
            // Each bar is offset by 1.1 radians and the sine is mapped to 0..1. At density 2 a
            // playing bar is therefore 12 to 28px tall.
            float h = hMin + (float) (0.5 + 0.5 * Math.sin(ph + i * 1.1)) * hAmp;
            float bx = x + i * (w + gap);
            canvas.drawRoundRect(bx, cy - h / 2f, bx + w, cy + h / 2f, r, r, p);
        }
    }
}
