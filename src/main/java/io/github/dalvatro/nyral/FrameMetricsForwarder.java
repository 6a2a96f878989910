/*
 * Forwards each frame-metrics callback from an Android window, with its drop count, unchanged to
 * FrameStats.recordFrame.
 */
package io.github.dalvatro.nyral;

// 把窗口的帧指标回调转给 FrameStats
public final class FrameMetricsForwarder implements android.view.Window.OnFrameMetricsAvailableListener {
    @Override
    public final void onFrameMetricsAvailable(android.view.Window w, android.view.FrameMetrics m, int dropCount) {
        FrameStats.INSTANCE.recordFrame(w, m, dropCount);
    }
}
