/*
 * Holds two private constants: a 200000-character view cap and a 4 bytes-per-pixel PDF factor.
 */
package io.github.dalvatro.nyral;

public final class ArtifactViewerActivityKt {
    private static final int MAX_VIEW_CHARS = 200000;
    private static final long PDF_BYTES_PER_PX = 4;
}
