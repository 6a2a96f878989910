/*
 * Holds the milliseconds-per-second constant.
 */
package io.github.dalvatro.nyral;

public final class LocalEngineKt {
    public static final long MS_PER_SEC = 1000L;
}
