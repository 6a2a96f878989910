/*
 * Holds one float phase that each WaveSpan multiplies by 2π when drawing.
 */
package io.github.dalvatro.nyral;

/** 共享相位：多个 WaveSpan 读同一个实例，一起跳动。*/
public final class WaveState {
    private float phase;

    public final float getPhase() { return phase; }
    public final void setPhase(float p) { phase = p; }
}
