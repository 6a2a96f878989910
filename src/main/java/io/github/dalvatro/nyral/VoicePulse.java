/*
 * Puts a per-view animated waveform into an ImageView and starts or stops it. One WaveformDrawable
 * is kept per view in a weak map, so repeated starts reuse the same instance.
 */
package io.github.dalvatro.nyral;

import android.widget.ImageView;
import java.util.WeakHashMap;

/**
 * 按钮图标上的"正在播放"波形动画：每个 ImageView 持有自己的 WaveformDrawable，
 * 以弱引用登记，start 时换上波形并开始，stop 时停下。
 */
public final class VoicePulse {
    public static final VoicePulse INSTANCE = new VoicePulse();
    private VoicePulse() {}

    private static final WeakHashMap<ImageView, WaveformDrawable> running = new WeakHashMap<>();

    public final void start(ImageView v, int color) {
        WaveformDrawable d = running.get(v);
        if (d == null) {
            d = new WaveformDrawable();
            running.put(v, d);
        }
        d.setColor(color); // start 前设就不会先闪老色
        // Clearing the view's filter lets the drawable's own color show untinted.
        v.clearColorFilter();
        v.setImageDrawable(d);
        d.start();
    }

    public final void stop(ImageView v) {
        WaveformDrawable d = running.get(v);
        // This only halts the animation, and the waveform stays as the view's image.
        if (d != null) d.stop();
    }
}
