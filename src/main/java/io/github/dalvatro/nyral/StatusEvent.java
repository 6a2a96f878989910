/*
 * Holds one immutable status record made of type, text, name, argument and result strings, all
 * non-null, plus the ms value.
 */
package io.github.dalvatro.nyral;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class StatusEvent {
    private final String arg;
    private final String name;
    private final long ms;
    private final String result;
    private final String text;
    private final String type;

    public StatusEvent(String type, String text, String name, String arg, String result, long ms) {
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(arg, "arg");
        Intrinsics.checkNotNullParameter(result, "result");
        this.type = type;
        this.text = text;
        this.name = name;
        this.arg = arg;
        this.result = result;
        this.ms = ms;
    }

    /**
     * When bit 32 of i is set, ms becomes 0 and j is ignored; no other bit matters, so the five
     * strings must always be passed and are null-checked by the main constructor.
     */
    public StatusEvent(String str, String str2, String str3, String str4, String str5, long j, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this(str, str2, str3, str4, str5, (i & 32) != 0 ? 0L : j);
    }

    public final String getType() {
        return this.type;
    }

    public final String getText() {
        return this.text;
    }

    public final String getName() {
        return this.name;
    }

    public final String getArg() {
        return this.arg;
    }

    public final String getResult() {
        return this.result;
    }

    public final long getMs() {
        return this.ms;
    }
}
