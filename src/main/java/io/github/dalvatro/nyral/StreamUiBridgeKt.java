/*
 * Holds only FLUSH_FRAME_MS, a private 16 millisecond flush interval.
 */
package io.github.dalvatro.nyral;

public final class StreamUiBridgeKt {
   private static final long FLUSH_FRAME_MS = 16L;
}
