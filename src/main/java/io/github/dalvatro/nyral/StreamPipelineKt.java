/*
 * Appends a streamed round's text to builder after scrubText cleans it.
 */
package io.github.dalvatro.nyral;

public final class StreamPipelineKt {
    public static final void appendSanitizedStreamRound(StringBuilder builder, String accumulated) {
        builder.append(StreamSanitizer.Companion.scrubText(accumulated));
    }
}
