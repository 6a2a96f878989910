package io.github.dalvatro.nyral;

/** Releases memory-heavy resources on demand. */
public final class MemGuard {

    public static final MemGuard INSTANCE = new MemGuard();

    private MemGuard() {}

    /** Stops all bubble video players; any failure is ignored. */
    public final void trimAll() {
        try {
            UiExoKt.killAllBubblePlayers();
        } catch (Throwable ignored) {
        }
    }
}
