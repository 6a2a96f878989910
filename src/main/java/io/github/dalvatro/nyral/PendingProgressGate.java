/*
 * Decides whether a byte count is worth reporting, keeping the last reported count and time
 * between calls; reset clears them for a new run.
 */
package io.github.dalvatro.nyral;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** 进度回报节流：首次有进展必报；之后须字节增长，且增量达 byteStep 或间隔达 timeStepMs 才报。 */
public final class PendingProgressGate {
    private final int byteStep;

    private final long timeStepMs;

    private int lastBytes;

    private long lastAt;

    private boolean everReported;

    public PendingProgressGate(int byteStep, long timeStepMs) {
        this.byteStep = byteStep;
        this.timeStepMs = timeStepMs;
    }

    public PendingProgressGate() {
        this((int) 512, (long) 800L);
    }

    /**
     * Bit 1 of mask restores the 512-byte default and bit 2 the 800 ms default, ignoring the value
     * passed in.
     */
    public PendingProgressGate(int byteStep, long timeStepMs, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? 512 : byteStep, (mask & 2) != 0 ? 800L : timeStepMs);
    }

    public final void reset() {
        this.lastBytes = 0;
        this.lastAt = 0L;
        this.everReported = false;
    }

    /**
     * Non-positive counts never report and leave the state untouched. With the defaults 512 and
     * 800: 100 at t=1000 reports as the first; 300 at t=1200 does not (200 bytes, 200 ms); 300 at
     * t=1900 does (900 ms); after that, the same count never reports again.
     */
    public final boolean shouldReport(int gotBytes, long now) {
        if (gotBytes <= 0) {
            return false;
        }
        boolean grew = gotBytes > this.lastBytes;
        boolean farEnough = ((gotBytes - this.lastBytes) >= this.byteStep) || ((now - this.lastAt) >= this.timeStepMs);
        boolean report = !this.everReported || (((grew ? 1 : 0) & (farEnough ? 1 : 0)) != 0);
        if (report) {
            this.everReported = true;
            this.lastBytes = gotBytes;
            this.lastAt = now;
        }
        return report;
    }
}
