package io.github.dalvatro.nyral;

public enum MemDotState {
    HIDDEN,
    SEARCHING,
    HIT,
    MISS,
    ;

    private static final n0.a_2 $ENTRIES = p1.c_2.j(values());

    public static n0.a_2 getEntries() {
        return $ENTRIES;
    }
}
