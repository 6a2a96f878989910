/*
 * A one-shot latch: compareAndSet lets only the first tryFinish caller, across all threads, get
 * true.
 */
package io.github.dalvatro.nyral;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Timer 台账终态闩：只有第一次 tryFinish() 返回 true。
 */
public final class TimerRunTerminalGate {
    private final AtomicBoolean finished = new AtomicBoolean(false);

    public boolean tryFinish() {
        return finished.compareAndSet(false, true);
    }
}
