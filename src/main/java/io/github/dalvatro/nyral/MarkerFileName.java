/*
 * Maps one attachment-marker match to its group 2 file name. renderUserContent uses this to build
 * the allFiles list passed to the preview.
 */
package io.github.dalvatro.nyral;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.MatchResult;

final class MarkerFileName extends Lambda<String> implements Function1<MatchResult, String> {
    public static final MarkerFileName INSTANCE = new MarkerFileName();

    public MarkerFileName() {
        super(1);
    }

    @Override
    public final String invoke(MatchResult it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getGroupValues().get(2);
    }
}
