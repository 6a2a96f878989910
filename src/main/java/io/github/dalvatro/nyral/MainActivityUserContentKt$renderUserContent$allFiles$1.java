/*
 * Maps one attachment-marker match to its group 2 file name. renderUserContent uses this to build
 * the allFiles list passed to the preview.
 */
package io.github.dalvatro.nyral;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.MatchResult;

final class MainActivityUserContentKt$renderUserContent$allFiles$1 extends Lambda<String> implements Function1<MatchResult, String> {
    public static final MainActivityUserContentKt$renderUserContent$allFiles$1 INSTANCE = new MainActivityUserContentKt$renderUserContent$allFiles$1();

    public MainActivityUserContentKt$renderUserContent$allFiles$1() {
        super(1);
    }

    @Override
    public final String invoke(MatchResult it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getGroupValues().get(2);
    }
}
