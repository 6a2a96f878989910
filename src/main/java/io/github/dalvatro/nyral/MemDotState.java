/*
 * Lists four states, hidden, searching, hit and miss, and caches their entries once for
 * getEntries.
 */
package io.github.dalvatro.nyral;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MemDotState {
    HIDDEN,
    SEARCHING,
    HIT,
    MISS,
    ;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
