/*
 * Checked exception whose only content is a mandatory, non-null message string.
 */
package io.github.dalvatro.nyral;

import kotlin.jvm.internal.Intrinsics;

public final class DocParseException extends Exception {
    public DocParseException(String str) {
        super(str);
        Intrinsics.checkNotNullParameter(str, "message");
    }
}
